/*
 * Defines the Applications element, a set whose values are application-area labels, each held in a
 * child tagged Application. The set behaviour is inherited from XMLEnumSet. This subclass supplies
 * only the child tag name and the membership test isValidValue, which checks a value against a
 * fixed list of labels.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.XMLEnumSet;

public final class Applications extends XMLEnumSet<Applications> {

	/* The name of the XML tag that corresponds with this element. */
	public static final String TAG_NAME = "Applications";
	/**
	 * Returned by getElementTagName, so it names the tag of each child value, while TAG_NAME names
	 * the enclosing element.
	 */
	public static final String ELEM_TAG_NAME = "Application";

	/**
	 * Returns the tag name of the XML elements in this attribute.
	 *
	 * @return The tag name of the XML elements in this attribute.
	 */
	@Override
	protected String getElementTagName() { return ELEM_TAG_NAME; }
	
	/**
	 * It tells whether or not is in this closed set.
	 *
	 * @param value The value to check.
	 * @return Whether or not is in this closed set.
	 */
	protected boolean isValidValue(String value) {
		// Matching is exact and case-sensitive, as with String.equals: "interior: office" or a
		// label with a trailing space returns false. A null value throws NullPointerException,
		// because a switch on a String calls its hashCode.
		switch (value) {
		// Labels form a hierarchy joined by ": ": Interior or Exterior, then a category, then
		// optionally a subcategory. A category and its subcategories are each listed separately,
		// so "Interior: Office" and "Interior: Office: Archives" are both valid.
		case "Interior: Traffic Zones":
		case "Interior: Traffic Zones: Corridors":
		case "Interior: Traffic Zones: Staircases":
		case "Interior: Traffic Zones: Loading Zones":
		case "Interior: Traffic Zones: Cove Lighting / Cornices (Indoor)":
		case "Interior: General Areas (Interior)":
		case "Interior: General Areas (Interior): Break Rooms":
		case "Interior: General Areas (Interior): Reception Areas":
		case "Interior: Office":
		case "Interior: Office: Office Desks":
		case "Interior: Office: Group Offices":
		case "Interior: Office: Discussions":
		case "Interior: Office: Archives":
		case "Interior: Industry/Craft":
		case "Interior: Industry/Craft: Industrial Workshops":
		case "Interior: Industry/Craft: Warehouses":
		case "Interior: Industry/Craft: Cold Storage Facilities":
		case "Interior: Industry/Craft: Kitchens":
		case "Interior: Industry/Craft: Assembly Work Stations":
		case "Interior: Industry/Craft: Machine Illumination":
		case "Interior: Industry/Craft: Control Work Stations":
		case "Interior: Industry/Craft: Laboratories":
		case "Interior: Industry/Craft: Hangars":
		case "Interior: Shop Lighting":
		case "Interior: Shop Lighting: Retail":
		case "Interior: Shop Lighting: Food":
		case "Interior: Shop Lighting: Clothing":
		case "Interior: Shop Lighting: Display Windows":
		case "Interior: Shop Lighting: Halls":
		case "Interior: Shop Lighting: Great Halls":
		case "Interior: Shop Lighting: Mirrors":
		case "Interior: Public Areas":
		case "Interior: Public Areas: Restaurants":
		case "Interior: Public Areas: Theatres":
		case "Interior: Public Areas: Railway Stations":
		case "Interior: Public Areas: Museums":
		case "Interior: Public Areas: Fairs":
		case "Interior: Public Areas: Prisons":
		case "Interior: Public Areas: Canteens":
		case "Interior: Emergency Lighting":
		case "Interior: Emergency Lighting: Emergency Lighting":
		case "Interior: Emergency Lighting: Signal Lighting":
		case "Interior: Educational Facilities":
		case "Interior: Educational Facilities: Classrooms":
		case "Interior: Educational Facilities: Libraries":
		case "Interior: Educational Facilities: Lounges":
		case "Interior: Educational Facilities: Sports Halls":
		case "Interior: Private Areas":
		case "Interior: Private Areas: Living Areas":
		case "Interior: Private Areas: Baths":
		case "Interior: Private Areas: Kitchens":
		case "Interior: Hospitals and Care Places":
		case "Interior: Hospitals and Care Places: Hospital Wards":
		case "Interior: Hospitals and Care Places: Health Care Patient Rooms":
		case "Interior: Hospitals and Care Places: Health Care Clean Room Areas":
		case "Interior: Hospitals and Care Places: Health Care Examination Rooms":
		case "Interior: Hospitals and Care Places: Health Care Circulation Areas":
		// A subcategory is accepted only under its full path: "Parks" or "Exterior: Parks" alone
		// returns false, only "Exterior: General Areas (Exterior): Parks" matches.
		case "Exterior: General Areas (Exterior)":
		case "Exterior: General Areas (Exterior): Places":
		case "Exterior: General Areas (Exterior): Parks":
		case "Exterior: General Areas (Exterior): Underpasses":
		case "Exterior: General Areas (Exterior): (Outdoor) Stairs":
		case "Exterior: General Areas (Exterior): Platform-Roofs":
		case "Exterior: General Areas (Exterior): Parking Spaces (Indoor)":
		case "Exterior: General Areas (Exterior): Outdoor Parkings":
		case "Exterior: General Areas (Exterior): Pools":
		case "Exterior: General Areas (Exterior): Fountains":
		case "Exterior: Streets":
		case "Exterior: Streets: Motorways":
		case "Exterior: Streets: Access Roads":
		case "Exterior: Streets: Residential Areas":
		case "Exterior: Streets: Bicycle Paths":
		case "Exterior: Streets: Footpaths":
		case "Exterior: Streets: Petrol-Gas Stations":
		case "Exterior: Streets: Tunnels":
		case "Exterior: Sports Fields":
		case "Exterior: Sports Fields: Spotlightings":
		case "Exterior: Other":
		case "Exterior: Other: Facades":
			// All 79 listed labels fall through to this single return.
			return true;
		default:
			// Any other string is rejected, including the empty string and a bare top level such
			// as "Interior".
			return false;
		}
	}
}
