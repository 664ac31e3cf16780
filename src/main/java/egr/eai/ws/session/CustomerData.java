/*
 * Mutable holder for customer contact and address data. It has eighteen public String fields, each
 * marked nullable, so any subset may be filled. It is built by the no-argument constructor and
 * populated field by field.
 */
package egr.eai.ws.session;

import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CustomerData")
@GDCType(extensible = false)
public final class CustomerData
{
    /**
     * The GDC element ids run from 1 to 18 in declaration order with no gaps or repeats. A new
     * field needs an id not used here.
     */
    @GDCElement(id = 1)
    public @GDCNullable String customerNumber;

    @GDCElement(id = 2)
    public @GDCNullable String salutation;

    @GDCElement(id = 3)
    public @GDCNullable String firstName;

    @GDCElement(id = 4)
    public @GDCNullable String lastName;

    @GDCElement(id = 5)
    public @GDCNullable String emailAddr;

    @GDCElement(id = 6)
    public @GDCNullable String company;

    @GDCElement(id = 7)
    public @GDCNullable String organization;

    @GDCElement(id = 8)
    public @GDCNullable String streetAddr;

    @GDCElement(id = 9)
    public @GDCNullable String city;

    @GDCElement(id = 10)
    public @GDCNullable String stateOrProvince;

    /**
     * cityCode, poBox and poBoxPostalCode are separate fields alongside streetAddr and postalCode,
     * so a post-box address can be carried alongside a street address.
     */
    @GDCElement(id = 11)
    public @GDCNullable String cityCode;

    @GDCElement(id = 12)
    public @GDCNullable String poBox;

    @GDCElement(id = 13)
    public @GDCNullable String postalCode;

    @GDCElement(id = 14)
    public @GDCNullable String poBoxPostalCode;

    @GDCElement(id = 15)
    public @GDCNullable String country;

    @GDCElement(id = 16)
    public @GDCNullable String language;

    @GDCElement(id = 17)
    public @GDCNullable String phone;

    @GDCElement(id = 18)
    public @GDCNullable String fax;

    //========================================================================
    // Interface
    //========================================================================

    public CustomerData()
    {
    }
}
