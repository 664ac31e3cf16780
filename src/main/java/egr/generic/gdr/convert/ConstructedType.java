/*
 * Serves as the base for named datatypes that are also TypeDefinitions. The signature is the
 * simple name when the predicate asks for a reference, otherwise the dot-separated qualified name.
 * In either case, every segment that is a keyword is prefixed with '_'.
 */
package egr.generic.gdr.convert;

import egr.generic.gidl.TypeDefinition;

import java.util.function.Predicate;

abstract class ConstructedType<T> extends Datatype<T> implements TypeDefinition {
	ConstructedType(TypeInfo<T> tinfo) {
		super(tinfo);
	}
	
	@Override public final String getSignature(Predicate<TypeDefinition> mkref) {
		boolean shorten = mkref.test(this);
		String qname;
		int start;
		if(shorten) {
			qname = getSimpleName();
			start = -1;
		} else {
			qname = getQName();
			start = qname.indexOf('.');
		}
		
		String seg = null;
		int pos = 0;
		// Scans for the first keyword segment; when there is none, qname is returned as is without
		// building a new string.
		for(;;) {
			if(start == -1) {
				seg = qname.substring(pos);
				if(!egr.generic.gidl.Util.isKeyword(seg)) {
					return qname;
				}
				break;
			}
			seg = qname.substring(pos,start);
			if(egr.generic.gidl.Util.isKeyword(seg)) {
				break;
			}
			pos = start + 1;
			start = qname.indexOf('.', pos);
		}

		// Tracing "a.int.b", with "int" a keyword, the scan stops at pos 2 and start 5, giving
		// "a._int" here; the loop below then appends ".b".
		StringBuilder sb = new StringBuilder(qname.length() + 2).append(qname,0,pos).append('_').append(seg);

		while(start != -1) {
			sb.append('.');
			pos = start + 1;
			start = qname.indexOf('.', pos);
			seg = qname.substring(pos,start != -1 ? start : qname.length());
			if(egr.generic.gidl.Util.isKeyword(seg)) {
				sb.append('_');
			}
			sb.append(seg);
		}
		
		return sb.toString();
	}
	
}
