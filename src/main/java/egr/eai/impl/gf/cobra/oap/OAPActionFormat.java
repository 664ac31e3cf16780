/*
 * Reads one OAP action from a parenthesised Cobra sequence and builds the matching concrete
 * Action; writing actions back out is not supported. The static parse reads the action name and
 * its ActionType. It then picks a Params subclass for that type and lets it read the type-specific
 * parameter node into its own fields. Next it reads the object-definition list, and finally calls
 * the Params object's create to combine everything into the Action. Each call makes a fresh Params
 * object, so parsed fields never carry over between actions, and parseParams must always run
 * before create.
 */
package egr.eai.impl.gf.cobra.oap;

import egr.eai.impl.gf.cobra.BooleanFormat;
import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.Decimal64Format;
import egr.eai.impl.gf.cobra.IntegerFormat;
import egr.eai.impl.gf.cobra.PackageIdFormat;
import egr.eai.impl.gf.cobra.StringFormat;
import egr.eai.impl.gf.cobra.Vector3Format;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.OFMLFormat;
import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.ActionChoiceAction;
import egr.eai.ofml.oap.ActionListItem;
import egr.eai.ofml.oap.ActionType;
import egr.eai.ofml.oap.ArticleSpecMode;
import egr.eai.ofml.oap.CreateObjectAction;
import egr.eai.ofml.oap.DeleteObjectAction;
import egr.eai.ofml.oap.DimChange;
import egr.eai.ofml.oap.DimChangeAction;
import egr.eai.ofml.oap.MediaSource;
import egr.eai.ofml.oap.MessageAction;
import egr.eai.ofml.oap.MethodCallAction;
import egr.eai.ofml.oap.MethodCallType;
import egr.eai.ofml.oap.ObjectDefinition;
import egr.eai.ofml.oap.Placement;
import egr.eai.ofml.oap.PropChangeAction;
import egr.eai.ofml.oap.PropChangeType;
import egr.eai.ofml.oap.PropEdit2Action;
import egr.eai.ofml.oap.PropEditAction;
import egr.eai.ofml.oap.PropEditClass;
import egr.eai.ofml.oap.PropEditProp;
import egr.eai.ofml.oap.RotateObjectAction;
import egr.eai.ofml.oap.SelectObjectAction;
import egr.eai.ofml.oap.ShowMediaAction;
import egr.eai.ofml.oap.StateRestriction;
import egr.eai.ofml.oap.TileSize;
import egr.eai.ofml.oap.TranslateObjectAction;
import egr.eai.ofml.oap.ViewType;
import egr.eai.types.Dimension;
import egr.eai.types.Vector3;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public final class OAPActionFormat extends CobraFormat<Action> {
	/**
	 * Shared instance for the generic format machinery; the constructor is private, so this is the
	 * only instance.
	 */
	public static final OAPActionFormat INSTANCE = new OAPActionFormat();

	// action := "(" name actionType actionParam "(" objectDef* ")" ")" .
	public static Action parse(final IOFMLParseContext ctx) throws ParseException {
		// A NULL literal in place of the action yields null instead of an Action, so callers must
		// handle null.
		if (consumeNULL(ctx) == true) {
			return null;
		}

		// The returned opening character is passed to skipToEndOfSequence at the end, so that call
		// closes this same outer sequence.
		char openChar = parseBeginOfSequence(ctx);

		String name = parseString(ctx);

		skipToNextSequenceElement(ctx);

		// The type has to be known before the parameters are read, because it decides which Params
		// subclass reads them; a NULL type is rejected here.
		ActionType actionType = parse(ActionType.class, ctx, false);
		if (actionType == null) {
			throw newParseException(ctx, "action type must not be NULL");
		}

		skipToNextSequenceElement(ctx);

		Params actionParams = parseActionParams(ctx, actionType);

		skipToNextSequenceElement(ctx);

		// Every action type carries this trailing object-definition list, so it is read here
		// rather than in the Params subclasses.
		List<ObjectDefinition> objectDefinitions = parseSequence(ObjectDefinition.class, ctx, false);

		skipToEndOfSequence(ctx, openChar);

		// Construction happens only after the whole sequence has been consumed. Validation
		// failures in the Action constructors are reported as ParseExceptions: a
		// NullArgumentException gives the argument name, and an IllegalArgumentException gives its
		// message.
		try {
			return actionParams.create(name, objectDefinitions);
		}
		catch (NullArgumentException ex) {
			throw newParseException(null, "invalid NULL value in OAP Action (%s)", ex.getArgumentName());
		}
		catch (IllegalArgumentException ex) {
			throw newParseException(null, "invalid value in OAP Action: %s", ex.getMessage());
		}
	}

	private OAPActionFormat() {
		super(Action.class);
	}

	@Override
	protected Action doParse(final IOFMLParseContext ctx) throws ParseException {
		return parse(ctx);
	}

	@Override
	protected void doFormat(final Charset encoding, final Action value, final StringBuilder out) {
		// Only reading is supported; any attempt to format an Action throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Maps each listed ActionType to a new Params object, then lets that object consume the
	 * parameter node at the current position. Any type without a case here, such as a constant
	 * added to the enum later, falls into default and becomes a ParseException.
	 */
	private static Params parseActionParams(final IOFMLParseContext ctx, final ActionType actionType)
			throws ParseException {
		Params params;

		switch (actionType) {
		case CreateObj:
			params = new CreateObjectParams();
			break;
		case DeleteObj:
			params = new DeleteObjectParams();
			break;
		case DimChange:
			params = new DimChangeParams();
			break;
		case MethodCall:
			params = new MethodCallParams();
			break;
		case PropChange:
			params = new PropChangeParams();
			break;
		case PropEdit:
			params = new PropEditParams();
			break;
		case PropEdit2:
			params = new PropEdit2Params();
			break;
		case Translation:
			params = new TranslationParams();
			break;
		case Rotation:
			params = new RotationParams();
			break;
		case Message:
			params = new MessageParams();
			break;
		case ActionChoice:
			params = new ActionChoiceParams();
			break;
		case SelectObj:
			params = new SelectObjectParams();
			break;
		case ShowMedia:
			params = new ShowMediaParams();
			break;
		default:
			throw newParseException(ctx, "action type %s not supported", actionType);
		}

		params.parseParams(ctx);

		return params;
	}

	/**
	 * Two-phase holder for one action's parameters. parseParams fills the subclass fields from the
	 * stream, and create later combines them with the name and object definitions read by the
	 * outer parse.
	 */
	private static abstract class Params {
		/**
		 * The stream is expected to be at the position of the first sub-node or element
		 * of the node.
		 */
		abstract void parseParams(IOFMLParseContext ctx) throws ParseException;

		/**
		 * May throw NullArgumentException or IllegalArgumentException from the Action
		 * constructors; the outer parse turns both into ParseExceptions.
		 */
		abstract Action create(String name, List<ObjectDefinition> objectDefs)
				throws NullArgumentException, IllegalArgumentException;
	}

	/**
	 * Reads a six-element sequence in a fixed order: parent object, article spec mode, package id,
	 * article id, variant code and placement.
	 */
	private static final class CreateObjectParams extends Params {
		// createObj := objectDef articleSpecMode packageId articleId varCode placement.
		private ObjectDefinition m_parent;
		private ArticleSpecMode m_artSpecMode;
		private PackageId m_ofmlPackage;
		private String m_articleId;
		private String m_varCode;
		private Placement m_placement;

		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			char openChar = parseBeginOfSequence(ctx);

			m_parent = OAPObjectDefinitionFormat.parse(ctx);
			skipToNextSequenceElement(ctx);

			m_artSpecMode = parse(ArticleSpecMode.class, ctx, false);
			skipToNextSequenceElement(ctx);

			m_ofmlPackage = PackageIdFormat.parse(ctx);
			skipToNextSequenceElement(ctx);

			m_articleId = StringFormat.parse(ctx);
			skipToNextSequenceElement(ctx);

			m_varCode = StringFormat.parse(ctx);
			skipToNextSequenceElement(ctx);

			// The placement is the last element, so the sequence is closed right after it.
			m_placement = OAPPlacementFormat.parse(ctx);

			skipToEndOfSequence(ctx, openChar);
		}

		@Override
		CreateObjectAction create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException {
			// The fields are passed on without checks here; any validation is left to the
			// CreateObjectAction constructor.
			return new CreateObjectAction(name, objectDefs, m_parent,
					m_artSpecMode, m_ofmlPackage, m_articleId, m_varCode, m_placement);
		}
	}

	/**
	 * The parameter slot holds only NULL, so it is consumed through OFMLFormat.parse and the
	 * result is discarded.
	 */
	private static final class DeleteObjectParams extends Params {
		// deleteObj := NULL .
		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			OFMLFormat.parse(ctx, false);
		}

		@Override
		DeleteObjectAction create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException {
			return new DeleteObjectAction(name, objectDefs);
		}
	}

	/**
	 * Reads four elements: call type, context, method name and argument string. The context is
	 * checked against the call type, so the type has to be read first.
	 */
	private static final class MethodCallParams extends Params {
		// methodCall := methodCallType methodCallContext(OptIdent) methodName paramList(OptString) .
		private MethodCallType m_type;
		private String m_context;
		private String m_method;
		private String m_arguments;

		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			char openChar = parseBeginOfSequence(ctx);

			m_type = parse(MethodCallType.class, ctx, false);

			skipToNextSequenceElement(ctx);

			m_context = parseContext(ctx, m_type);

			skipToNextSequenceElement(ctx);

			m_method = parseMethod(ctx);

			skipToNextSequenceElement(ctx);

			// The argument string is stored as read, without any checks.
			m_arguments = parseString(ctx);

			skipToEndOfSequence(ctx, openChar);
		}

		@Override
		MethodCallAction create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException {
			return new MethodCallAction(name, objectDefs, m_type, m_context, m_method, m_arguments);
		}

		/**
		 * The empty check has to come first, because isValidMethodCallContext reads charAt(0) and
		 * would throw on an empty string.
		 */
		private static String parseContext(final IOFMLParseContext ctx, final MethodCallType type)
				throws ParseException {
			String str = parseString(ctx);

			if (str.isEmpty()) {
				throw newParseException(ctx, "MethodCall action: empty context");
			}

			if (isValidMethodCallContext(str, type == MethodCallType.Instance) == false) {
				throw newParseException(ctx, "MethodCall action: invalid context");
			}

			return str;
		}

		/**
		 * The method name must be a non-empty string that passes the Cobra identifier check;
		 * otherwise a ParseException is thrown.
		 */
		private static String parseMethod(final IOFMLParseContext ctx) throws ParseException {
			String str = parseString(ctx);

			if (str.isEmpty()) {
				throw newParseException(ctx, "MethodCall action: empty method name");
			}

			if (IDCheck.isValidCobraIdentifier(str) == false) {
				throw newParseException(ctx, "MethodCall action: invalid method name");
			}

			return str;
		}

		private static boolean isValidMethodCallContext(final String str, final boolean isInstance) {
			if ((isInstance == true) && (str.charAt(0) == '@')) {
				return IDCheck.isValidCobraIdentifier(str.substring(1));
			}
			else {
				return IDCheck.isValidCobraQualifiedName(str);
			}
		}
	}

	/**
	 * Reads three elements: change type, property key and value expression. Both the key and the
	 * value must be non-empty.
	 */
	private static final class PropChangeParams extends Params {
		// propChange := propChangeType symbol string
		private PropChangeType m_type;
		private String m_propKey;
		private String m_value;

		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			char openChar = parseBeginOfSequence(ctx);

			m_type = parse(PropChangeType.class, ctx, false);

			skipToNextSequenceElement(ctx);

			// The key is read as a symbol and converted to a String, so that the empty check and
			// the stored field use plain text.
			m_propKey = parseSymbol(ctx).toString();
			if (m_propKey.isEmpty()) {
				throw newParseException(ctx, "PropChange action: empty property key");
			}

			skipToNextSequenceElement(ctx);

			m_value = parseString(ctx);
			if (m_value.isEmpty()) {
				throw newParseException(ctx, "PropChange action: empty value expression");
			}

			skipToEndOfSequence(ctx, openChar);
		}

		@Override
		Action create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException {
			return new PropChangeAction(name, objectDefs, m_type, m_propKey, m_value);
		}
	}

	/**
	 * Reads a title, a list of property names and a list of class names, followed by an optional
	 * state restriction.
	 */
	private static final class PropEditParams extends Params {
		// propEdit := articlePropTitle articleProperty* class* stateRestriction(OptStateRestriction) .
		private String m_title;
		private List<String> m_properties;
		private List<String> m_classes;
		private StateRestriction m_stateRestr;

		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			char openChar = parseBeginOfSequence(ctx);

			m_title = parseString(ctx);

			skipToNextSequenceElement(ctx);

			m_properties = parseSequence(String.class, ctx, false);

			skipToNextSequenceElement(ctx);

			m_classes = parseSequence(String.class, ctx, false);

			// If no fourth element follows, the restriction defaults to StateRestriction.None
			// instead of null.
			if (trySkipToNextSequenceElement(ctx)) {
				m_stateRestr = parse(StateRestriction.class, ctx, false);
			}
			else {
				m_stateRestr = StateRestriction.None;
			}

			skipToEndOfSequence(ctx, openChar);
		}

		@Override
		PropEditAction create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException {
			return new PropEditAction(name, objectDefs, m_title,
					m_properties, m_classes, m_stateRestr);
		}
	}

	/**
	 * Reads exactly three elements (title, property entries, class entries) and has no optional
	 * tail, unlike PropEditParams.
	 */
	private static final class PropEdit2Params extends Params {
		// propEdit2 := articlePropTitle propEditProp* propEditClass*
		private String m_title;
		private List<PropEditProp> m_properties;
		private List<PropEditClass> m_propClasses;

		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			char openChar = parseBeginOfSequence(ctx);

			m_title = parseString(ctx);

			skipToNextSequenceElement(ctx);

			m_properties = parseSequence(PropEditProp.class, ctx, false);

			skipToNextSequenceElement(ctx);

			m_propClasses = parseSequence(PropEditClass.class, ctx, false);

			skipToEndOfSequence(ctx, openChar);
		}

		@Override
		PropEdit2Action create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException {
			return new PropEdit2Action(name, objectDefs, m_title, m_properties, m_propClasses);
		}
	}

	private static final class TranslationParams extends Params {
		// translation := vector3
		private Vector3 m_offset;

		/**
		 * Unlike the other subclasses, no begin or end of sequence is handled here; the whole
		 * parameter node is read as a single Vector3 value.
		 */
		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			m_offset = Vector3Format.parse(ctx);
		}

		@Override
		TranslateObjectAction create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException {
			return new TranslateObjectAction(name, objectDefs, m_offset);
		}
	}

	/**
	 * Reads a two-element sequence: the rotation axis as a Vector3, then the angle parsed as a
	 * double.
	 */
	private static final class RotationParams extends Params {
		// rotation := vector3 double
		private Vector3 m_axis;
		private double m_angle;

		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			char openChar = parseBeginOfSequence(ctx);

			m_axis = Vector3Format.parse(ctx);

			skipToNextSequenceElement(ctx);

			m_angle = Strings.gParseDouble(ctx);

			skipToEndOfSequence(ctx, openChar);
		}

		@Override
		RotateObjectAction create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException {
			return new RotateObjectAction(name, objectDefs, m_axis, m_angle);
		}
	}

	/**
	 * Reads a one-element sequence holding the message text, which is not checked.
	 */
	private static final class MessageParams extends Params {
		// message := string .
		private String m_text;

		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			char openChar = parseBeginOfSequence(ctx);

			m_text = parseString(ctx);

			skipToEndOfSequence(ctx, openChar);
		}

		@Override
		MessageAction create(final String name, final List<ObjectDefinition> objectDefs) {
			return new MessageAction(name, objectDefs, m_text);
		}
	}

	/**
	 * Reads four elements: title, view type, tile size slot and the list items to choose from.
	 */
	private static final class ActionChoiceParams extends Params {
		// actionChoice := string viewType tileSize actionListItem* .
		private String m_title;
		private ViewType m_viewType;
		private TileSize m_tileSize;
		private List<ActionListItem> m_actions;

		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			char openChar = parseBeginOfSequence(ctx);

			m_title = parseString(ctx);

			skipToNextSequenceElement(ctx);

			m_viewType = parse(ViewType.class, ctx, false);

			skipToNextSequenceElement(ctx);

			// The tile-size slot is read only for the Tile view; for example, with any other view
			// type the slot is consumed and discarded, and m_tileSize stays null.
			if (m_viewType == ViewType.Tile) {
				m_tileSize = parse(TileSize.class, ctx, false);
			}
			else {
				m_tileSize = null;
				OFMLFormat.parse(ctx, false); // consume NULL
			}

			skipToNextSequenceElement(ctx);

			m_actions = parseSequence(ActionListItem.class, ctx, false);

			skipToEndOfSequence(ctx, openChar);
		}

		@Override
		Action create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException {
			return new ActionChoiceAction(name, objectDefs, m_title, m_viewType, m_tileSize, m_actions);
		}
	}

	/**
	 * Like DeleteObjectParams, the parameter slot holds only NULL, and the parsed value is thrown
	 * away.
	 */
	private static final class SelectObjectParams extends Params {
		// selectObj := NULL .
		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			OFMLFormat.parse(ctx, false); // consume NULL
		}

		@Override
		SelectObjectAction create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException {
			return new SelectObjectAction(name, objectDefs);
		}
	}

	/**
	 * Reads a sequence of one or more dimension-change entries and passes them all to
	 * DimChangeAction.
	 */
	private static final class DimChangeParams extends Params {
		// dimChange := dimChangeDim*

		// 1 or more
		private final ArrayList<DimChange> m_dimChanges = new ArrayList<>();

		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			char ch = parseBeginOfSequence(ctx);

			// The loop reads one entry before asking whether another follows, so at least one
			// entry is always read.
			do {
				m_dimChanges.add(parseDimChange(ctx));
			} while (trySkipToNextSequenceElement(ctx) == true);

			// The loop ends only when no further element follows, so the end of the sequence is
			// parsed directly instead of skipped to.
			parseEndOfSequence(ctx, ch);
		}

		@Override
		DimChangeAction create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException, IllegalArgumentException {
			return new DimChangeAction(name, objectDefs, m_dimChanges);
		}

		/**
		 * Reads nine required elements, then an optional tail. The tail is either nothing, both
		 * compute flags, or both flags plus a list of variable names.
		 */
		private static DimChange parseDimChange(final IOFMLParseContext ctx) throws ParseException {
			// dimChangeDim := dimChangeDimType dimChangeDimPropertyName dimChangeDimPropertyRange
			// dimChangeDimPropertyValue* boolean integer decimal decimal decimal
			// [ boolean boolean [ string* ] ]

			char openChar = parseBeginOfSequence(ctx);

			Dimension dimType = parse(Dimension.class, ctx, false);

			skipToNextSequenceElement(ctx);

			String propertyName = parseSymbol(ctx).toString();

			skipToNextSequenceElement(ctx);

			// The range is a nested two-element sequence; parseRange returns its first and second
			// values as a Pair.
			Pair<Decimal64, Decimal64> propertyRange = parseRange(ctx);

			skipToNextSequenceElement(ctx);

			List<Decimal64> propertyValues = parseSequence(Decimal64.class, ctx, false);

			skipToNextSequenceElement(ctx);

			Boolean placement = BooleanFormat.parse(ctx);

			skipToNextSequenceElement(ctx);

			Integer fixedSize = IntegerFormat.parse(ctx);

			skipToNextSequenceElement(ctx);

			Decimal64 defaultSize = Decimal64Format.parse(ctx);

			skipToNextSequenceElement(ctx);

			Decimal64 minSize = Decimal64Format.parse(ctx);

			skipToNextSequenceElement(ctx);

			Decimal64 maxSize = Decimal64Format.parse(ctx);

			// the following elements are optional; missing ones default to FALSE / null

			Boolean computeDefaultSize = Boolean.FALSE;
			Boolean computeMinSize = Boolean.FALSE;
			ImmutableList<String> varNames = null;

			// After a tenth element the eleventh is required, because skipToNextSequenceElement is
			// not the try variant. The two flags therefore always come as a pair.
			if (trySkipToNextSequenceElement(ctx) == true) {
				computeDefaultSize = BooleanFormat.parse(ctx);

				skipToNextSequenceElement(ctx);

				computeMinSize = BooleanFormat.parse(ctx);

				if (trySkipToNextSequenceElement(ctx) == true) {
					// Each parsed CharSequence is converted to a String and the results are
					// collected into an ImmutableList.
					varNames = Immutable.mapNullable(
							CobraFormat.parseSequence(CharSequence.class, ctx, false), Object::toString);
				}
			}

			skipToEndOfSequence(ctx, openChar);

			// Unlike the outer parse, these constructor failures are reported with the current ctx
			// and the exception message.
			try {
				return new DimChange(dimType, propertyName, propertyRange, propertyValues,
						placement, fixedSize, defaultSize, minSize, maxSize,
						computeDefaultSize, computeMinSize, varNames);
			}
			catch (NullArgumentException | IllegalArgumentException ex) {
				throw Util.gNewParseException(ctx, "invalid DimChange: %s", new Object[] { ex.getMessage() });
			}
		}

		/**
		 * Reads two Decimal64 values from their own sequence, in the order they appear; their
		 * relative order is not checked here.
		 */
		private static Pair<Decimal64, Decimal64> parseRange(final IOFMLParseContext ctx)
				throws ParseException {
			char openChar = parseBeginOfSequence(ctx);

			Decimal64 d1 = Decimal64Format.parse(ctx);

			skipToNextSequenceElement(ctx);

			Decimal64 d2 = Decimal64Format.parse(ctx);

			parseEndOfSequence(ctx, openChar);

			return new Pair<Decimal64, Decimal64>(d1, d2);
		}
	}

	/**
	 * Reads a two-element sequence: the media source, then the media identifier string.
	 */
	private static final class ShowMediaParams extends Params {
		// showMedia := mediaSource string
		private MediaSource m_mediaSource;
		private String m_mediaId;

		@Override
		void parseParams(final IOFMLParseContext ctx) throws ParseException {
			char openChar = parseBeginOfSequence(ctx);

			m_mediaSource = parse(MediaSource.class, ctx, false);

			skipToNextSequenceElement(ctx);

			m_mediaId = parseString(ctx);

			skipToEndOfSequence(ctx, openChar);
		}

		@Override
		ShowMediaAction create(final String name, final List<ObjectDefinition> objectDefs)
				throws NullArgumentException {
			return new ShowMediaAction(name, objectDefs, m_mediaSource, m_mediaId);
		}
	}
}
