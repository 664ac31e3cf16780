/*
 * Converts OFML OAP actions into XML-bound objects. The base class holds the action id and its
 * object definitions, and convert picks a subclass by action type. XmlSeeAlso registers the
 * subclasses so JAXB can write each one as its own XML type under this base. Types without a
 * dedicated case fall back to a plain WSOapAction, which keeps only the id and objects.
 */
package egr.eai.impl.ws.basket;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oap.Action;
import egr.eai.ofml.oap.ActionChoiceAction;
import egr.eai.ofml.oap.CreateObjectAction;
import egr.eai.ofml.oap.DeleteObjectAction;
import egr.eai.ofml.oap.DimChangeAction;
import egr.eai.ofml.oap.MessageAction;
import egr.eai.ofml.oap.MethodCallAction;
import egr.eai.ofml.oap.PropChangeAction;
import egr.eai.ofml.oap.PropEdit2Action;
import egr.eai.ofml.oap.PropEditAction;
import egr.eai.ofml.oap.RotateObjectAction;
import egr.eai.ofml.oap.SelectObjectAction;
import egr.eai.ofml.oap.ShowMediaAction;
import egr.eai.ofml.oap.TranslateObjectAction;
import egr.generic.Immutable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPAction")
@XmlSeeAlso({
    WSOapPropEditAction.class, WSOapPropEdit2Action.class,
    WSOapCreateObjectAction.class, WSOapDeleteObjectAction.class, WSOapTranslateObjectAction.class,
    WSOapRotateObjectAction.class, WSOapMethodCallAction.class, WSOapMessageAction.class,
    WSOapActionChoiceAction.class, WSOapPropChangeAction.class, WSOapSelectObjectAction.class,
    WSOapDimChangeAction.class, WSOapDimChange2Action.class, WSOapShowMediaAction.class
})
public class WSOapAction
{
    public WSOapAction()
    {
        id = "";
        // Starts with an empty mutable list that JAXB can fill when reading XML.
        objects = new ArrayList<>();
    }

    protected WSOapAction(Action action)
    {
        this.id = action.getId();
        // Each object of the action is converted with WSOapObjectDefinition.convert.
        this.objects = Immutable.map(action.getObjects(), WSOapObjectDefinition::convert);
    }

    @XmlAttribute(required = true) public String id;
    @XmlElement public List<WSOapObjectDefinition> objects;

    static WSOapAction convert(ConversionContext ctx, Action act)
        throws DataRegistrationException, OFMLException
    {
        if (act == null)
            return null;

        // Each cast relies on getType agreeing with the runtime class of act; a mismatch throws
        // ClassCastException. The default label is listed first but still applies only to types
        // without a case of their own.
        switch (act.getType())
        {
        default:
            return new WSOapAction(act);

        case PropEdit:
            return new WSOapPropEditAction((PropEditAction)act);

        case PropEdit2:
            return new WSOapPropEdit2Action((PropEdit2Action)act);

        case CreateObj:
            return new WSOapCreateObjectAction((CreateObjectAction)act);

        case DeleteObj:
            // The cast goes through Object because the compiler rejects a direct cast between
            // inconvertible static types.
            return new WSOapDeleteObjectAction((DeleteObjectAction)(Object)act);

        case Translation:
            return new WSOapTranslateObjectAction((TranslateObjectAction)act);

        case Rotation:
            return new WSOapRotateObjectAction((RotateObjectAction)act);

        case MethodCall:
            return new WSOapMethodCallAction((MethodCallAction)act);

        case Message:
            return new WSOapMessageAction((MessageAction)act);

        case ActionChoice:
            // Only this case passes ctx on; every other branch ignores it.
            return new WSOapActionChoiceAction(ctx, (ActionChoiceAction)act);

        case PropChange:
            return new WSOapPropChangeAction((PropChangeAction)act);

        case SelectObj:
            return new WSOapSelectObjectAction((SelectObjectAction)(Object)act);

        case DimChange:
            return new WSOapDimChangeAction((DimChangeAction)act);

        case DimChange2:
            // DimChange2 reuses DimChangeAction as its source but produces a separate XML
            // subclass.
            return new WSOapDimChange2Action((DimChangeAction)act);

        case ShowMedia:
            return new WSOapShowMediaAction((ShowMediaAction)act);
        }
    }
}
