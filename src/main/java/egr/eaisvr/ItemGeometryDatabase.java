/*
 * Keeps one EGM geometry file per item geometry checksum in the session's item-geometry cache
 * directory, named by the checksum's Base32 form, so an existing file is reused rather than
 * rewritten. Both entry points derive the same path and return early when the basket has no OFML
 * manager or the item has no checksum. The three-argument storeItemGeometry then collects
 * sub-article checksums and writes the file through the scene API while the object's matrix is
 * temporarily the identity.
 */
package egr.eaisvr;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BasketException;
import egr.eai.basket.GeometryChecksumFlag;
import egr.eai.basket.GetObjectPathFlag;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IItemGeometryDatabase;
import egr.eai.basket.IOFMLArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fapi.IFApiScene;
import egr.eai.gf.afml.Primitive;
import egr.eai.ofml.IOFMLManager;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.MObject;
import egr.eai.server.SCFileType;
import egr.eai.types.Matrix4;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class ItemGeometryDatabase implements IItemGeometryDatabase {

	private final Session m_session;

	ItemGeometryDatabase(Session session) {
		assert session != null;
		m_session = session;
	}

	@Override
	public Pair<Path, Digest> getItemGeometry(IOFMLArticleItem item) throws DataRegistrationException, DatabaseException,
			OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException, ArticleInstantiationException, InconsistentStateException {
		final IOFMLManager ofmlManager = item.getBasket().getOFMLManager();
		// No OFML manager means there is no geometry to export, reported as null rather than an
		// exception.
		if (ofmlManager == null) {
			return null;
		}
		final Digest geometryDigest = item.getGeometryChecksum(GeometryChecksumFlag.IncludeSubArticles.flags());
		if (geometryDigest == null) {
			return null;
		}
		final String fileName = geometryDigest.toBase32() + ".egm";
		final Path egmPath = m_session.getSessionCacheDirectory(SCFileType.ItemGeometries).resolve(fileName);
		// The checksum covers sub-articles, so a file under this name is taken as already current
		// and is not written again.
		if (!Files.exists(egmPath)) {
			if (!storeItemGeometry(item, ofmlManager, egmPath)) {
				return null;
			}
		}
		return new Pair(egmPath, geometryDigest);
	}

	void storeItemGeometry(IOFMLArticleItem item) throws DataRegistrationException, DatabaseException,
			OFMLException, BasketException {
		final IOFMLManager ofmlManager = item.getBasket().getOFMLManager();
		if (ofmlManager == null) {
			return;
		}
		final Digest geometryDigest = item.getGeometryChecksum(GeometryChecksumFlag.IncludeSubArticles.flags());
		if (geometryDigest == null) {
			return;
		}
		final String fileName = geometryDigest.toBase32() + ".egm";
		final Path egmPath = m_session.getSessionCacheDirectory(SCFileType.ItemGeometries).resolve(fileName);
		// Same path derivation as getItemGeometry; an existing file means the geometry is already
		// cached.
		if (Files.exists(egmPath)) {
			return;
		}
		storeItemGeometry(item, ofmlManager, egmPath);
	}

	/**
	 * Returns true once the file is written; failures surface as the declared exceptions rather
	 * than as false.
	 */
	boolean storeItemGeometry(IOFMLArticleItem item, IOFMLManager ofmlManager,
			Path egmPath) throws DataRegistrationException, DatabaseException, OFMLException, ArticleDataNotFoundException,
		ArticleMigrationRequiredException, ArticleInstantiationException, InconsistentStateException {
		final ObjectPath objectPath = item.getObjectPath(Flags.empty());
		final MObject obj = ofmlManager.getInterface(MObject.class, objectPath);
		final Matrix4 origMatrix = ((Primitive) obj)._getMatrix();
		final IFApiScene fApi = (IFApiScene) ofmlManager.getContext(objectPath)._getGFContext().getFApi();
		// The EGM is written for this single object path, in local form.
		final ImmutableList<String> objectPaths = Immutable.singletonList(objectPath.toLocalPath().toString());
		final Map<String, String> subArticleMD5s;
		// Only basket article items have sub-articles; other items send an empty checksum map.
		if (!(item instanceof IBasketArticleItem)) {
			subArticleMD5s = Collections.emptyMap();
		} else {
			subArticleMD5s = new HashMap<>();
			final Flags<GetObjectPathFlag> flags = GetObjectPathFlag.DontInstantiate.flags();
			final Flags<GeometryChecksumFlag> gcFlags = new Flags<>(GeometryChecksumFlag.DontInstantiateOFMLObject,
					GeometryChecksumFlag.IncludeSubArticles, GeometryChecksumFlag.WithTransformation);
			final ArrayDeque<IBasketArticleItem> stack = new ArrayDeque<>();
			stack.add((IBasketArticleItem) item);
			IBasketArticleItem subArticle;
			// Adding at the tail and polling at the head visits sub-articles breadth-first. Items
			// that are not OFML articles are skipped together with their own sub-articles, and a
			// repeated local path keeps the last checksum.
			while ((subArticle = stack.poll()) != null) {
				if (subArticle instanceof IOFMLArticleItem) {
					final IOFMLArticleItem oai = (IOFMLArticleItem) subArticle;
					final String path = oai.getObjectPath(flags).toLocalPath().toString();
					// This checksum includes the transformation, so a moved sub-article gets a
					// different entry even when its shape is unchanged.
					final String subArticleMD5 = oai.getGeometryChecksum(gcFlags).toBase64();
					subArticleMD5s.put(path, subArticleMD5);
					stack.addAll(subArticle.getSubArticleItems());
				}
			}
		}
		// The object's matrix is set to the identity so the geometry is written in local
		// coordinates; closing the setter restores the original matrix even if writeEGM throws.
		try (TemporaryMatrixSetter modifier = new TemporaryMatrixSetter(obj, Matrix4.IDENTITY, origMatrix)) {
			final String fileName = egmPath.getFileName().toString();
			assert fileName.endsWith(".egm");
			fApi.writeEGM(egmPath.getParent().resolve(fileName), Flags.empty(), objectPaths, subArticleMD5s);
		}
		return true;
	}


	/**
	 * Sets a primitive's matrix on construction and restores the saved one on close; if the
	 * initial set throws, there is nothing to restore.
	 */
	private static final class TemporaryMatrixSetter implements AutoCloseable {

		private final Primitive m_prim;
		private final Matrix4 m_localMat;

		TemporaryMatrixSetter(MObject obj, Matrix4 tmpValue, Matrix4 localMat) throws OFMLException {
			m_prim = (Primitive) obj;
			m_localMat = localMat;
			m_prim._setMatrix(tmpValue);
		}

		@Override
		public void close() throws OFMLException {
			m_prim._setMatrix(m_localMat);
		}

	}

}
