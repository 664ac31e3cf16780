package egr.eai.product.gldf;

import egr.generic.Immutable;
import egr.generic.NullArgumentException;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Represents a geometry file associated with an object.
 * 
 * Each geometry file has three properties:
 * <ul>
 * <li>{@link #path()}: Location of the file,</li>
 * <li>{@link #contentType()}: {@link ContentType} of the file, must be a
 * {@linkplain ContentType#getCategory() geometry category}, and</li>
 * <li>{@link #levelOfDetail()}: An optional {@link LevelOfDetail}
 * specifying the LOD. This may be absent if there is only one geometry
 * file of its {@link ContentType}.</li>
 * </ul>
 */
public record GeometryFile(Path path, ContentType contentType, Optional<LevelOfDetail> levelOfDetail)
{
	public GeometryFile
	{
		if(path == null) throw new NullArgumentException("path");
		// A path such as a root has no file name, and name() relies on one.
		if(path.getFileName() == null) throw new NullArgumentException("path: no file name");
		
		if(contentType == null) throw new NullArgumentException("contentType");
		// Only content types whose category is "geo" are accepted.
		if(!contentType.getCategory().equals(ContentType.CAT_GEOMETRY)) throw new IllegalArgumentException("contentType: wrong category");
		
		// An absent level of detail must be Optional.empty(), never null.
		if(levelOfDetail == null) throw new NullArgumentException("levelOfDetail");
	}
	
	public String name()
	{
		return path.getFileName().toString();
	}
	
//	---- VALIDATION
	
	public static List<GeometryFile> validate(List<GeometryFile> geoFiles) throws NullArgumentException,IllegalArgumentException
	{
		if(geoFiles == null)						throw new NullArgumentException("geoFiles");
		if(geoFiles.stream().anyMatch(Objects::isNull))	throw new NullArgumentException("geoFiles[?]");
		
		int size, p;
		GeometryFile gf1, gf2;
		boolean sameType;
		Optional<LevelOfDetail> g1;
		
		if((size = geoFiles.size()) == 0 || size > 9)	throw new IllegalArgumentException("geoFiles: wrong size (must be [1..9])");
		
		//	.- Sort geoFiles by [contentType/levelOfDetail]
		
		var gfa = geoFiles.toArray(GeometryFile[]::new);
		// Sorting groups files by content type in enum declaration order, with an absent LOD
		// before Low < Medium < High. The checks below then only need to compare neighbours.
		Arrays.sort(gfa,(a,b) -> {
			int c;
			
			if((c = a.contentType().compareTo(b.contentType())) == 0)
			{
				c = LevelOfDetail.compare(a.levelOfDetail(),b.levelOfDetail());
			}
			
			return c;
		});
		
		//	.- Make sure there are no duplicates nor missing levels-of-detail
		
		gf1 = gfa[p = 0];
		
		while(++p < size)
		{
			gf2 = gfa[p];
			
			sameType = gf2.contentType() == gf1.contentType();
			
			// An absent LOD sorts first within its type. If another file of the same type follows,
			// that type has several files and one of them lacks an LOD.
			if((g1 = gf1.levelOfDetail()).isEmpty())
			{
				//	single geometry file for the given content type
				
				if(sameType) throw new IllegalArgumentException("geoFiles: LOD missing");
			}
			else if(sameType && g1.equals(gf2.levelOfDetail()))
			{
				throw new IllegalArgumentException("geoFiles: duplicate LOD");
			}
			
			gf1 = gf2;
		}
		
		// Returns the files in sorted order, not in input order.
		return Immutable.wrap(gfa);
	}
}
