/*
 * Three language modes, bound to the XML type SetLanguagesMode.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SetLanguagesMode")
public enum SetLanguagesMode {
    Default,
    CurrentProject,
    AllProjects
}
