package egr.eai.product.oap;

import javax.xml.bind.annotation.XmlType;

/**
 * Processing status of an OAP action.
 */
@XmlType(name = "OAPActionState")
public enum ActionState
{
	/** The action is disabled and cannot be executed in the current condition. */
	Disabled,
	/** The action is enabled and may be executed. */
	Enabled,
	/** The action has been executed successfully. */
	Success,
	/** The action cannot be executed due to an error. */
	Failure,
	/** The callee object is not responsible for the action. */
	NotResponsible,
}
