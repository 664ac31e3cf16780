/**
 * The basket web service. The adapter maps the service's date fields to their XML text.
 */
@XmlJavaTypeAdapter(value = LocalDateXMLAdapter.class, type = LocalDate.class)
package egr.eai.impl.ws.basket;

import egr.eai.impl.ws.types.LocalDateXMLAdapter;

import java.time.LocalDate;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
