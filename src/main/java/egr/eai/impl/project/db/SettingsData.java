/*
 * Holds one project's settings as plain public fields, either filled with empty defaults or copied
 * from an IProjectSettings for a given project database id. SearchTermSet.add reads its text,
 * number, keyword and date fields to build search terms. equals and hashCode cover the same
 * fields, with proj_dbid included and id excluded, so records that are equal always hash alike.
 */
package egr.eai.impl.project.db;

import egr.eai.project.IProjectSettings;
import egr.generic.Immutable;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

public final class SettingsData
{
    /**
     * Neither compared by equals nor hashed, so two records that differ only here count as equal.
     */
    public Integer id;
    public int proj_dbid;
    public String proj_name;
    public String proj_number;
    public String description;
    public String ext_ref_number;
    public String ext_ref_text;
    public String cust_number;
    public String ext_cust_id;
    public String cust_remarks;
    public String company;
    public String gen_agrmt_no;
    public List<String> keywords;
    public LocalDate proj_date;
    public LocalDate valid_to;

    /**
     * Placeholder date of 1 January in year 1 that the no-arg constructor stores in proj_date,
     * because equals and hashCode call methods on proj_date directly and need a non-null value.
     */
    private static final LocalDate INVALID_DATE =
                LocalDate.of(1, 1, 1);

    //===============================================================

    public SettingsData()
    {
        // Every field that equals and hashCode dereference gets a non-null default here; valid_to
        // and id stay null and proj_dbid stays 0.
        proj_name = "";
        proj_number = "";
        description = "";
        ext_ref_number = "";
        ext_ref_text = "";
        cust_number = "";
        ext_cust_id = "";
        cust_remarks = "";
        company = "";
        gen_agrmt_no = "";
        keywords = Immutable.emptyList();
        proj_date = INVALID_DATE;
    }

    /**
     * Stores the getters' results as returned, including the keyword list reference, and leaves id
     * null.
     */
    public SettingsData(int dbid, final IProjectSettings in)
    {
        proj_dbid = dbid;
        proj_name = in.getProjectName();
        proj_number = in.getProjectNumber();
        description = in.getDescription();
        ext_ref_number = in.getExternalReferenceNumber();
        ext_ref_text = in.getExternalReferenceText();
        cust_number = in.getCustomerNumber();
        ext_cust_id = in.getExternalCustomerId();
        cust_remarks = in.getCustomerRelatedRemarks();
        company = in.getCompany();
        gen_agrmt_no = in.getGeneralAgreementNumber();
        keywords = in.getKeywords();
        proj_date = in.getProjectDate();
        valid_to = in.getValidToDate();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SettingsData))
            return false;

        final var that = (SettingsData)obj;

        // The cheap int comparison runs first. The later checks call equals on each field
        // directly, so those fields must be non-null, unlike valid_to, which goes through
        // Objects.equals.
        if (this.proj_dbid != that.proj_dbid) return false;
        if (!this.proj_name.equals(that.proj_name)) return false;
        if (!this.proj_number.equals(that.proj_number)) return false;
        if (!this.description.equals(that.description)) return false;
        if (!this.ext_ref_number.equals(that.ext_ref_number)) return false;
        if (!this.ext_ref_text.equals(that.ext_ref_text)) return false;
        if (!this.cust_number.equals(that.cust_number)) return false;
        if (!this.ext_cust_id.equals(that.ext_cust_id)) return false;
        if (!this.cust_remarks.equals(that.cust_remarks)) return false;
        if (!this.company.equals(that.company)) return false;
        if (!this.gen_agrmt_no.equals(that.gen_agrmt_no)) return false;
        if (!this.keywords.equals(that.keywords)) return false;
        if (!this.proj_date.equals(that.proj_date)) return false;
        if (!Objects.equals(this.valid_to, that.valid_to)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Mixes the same fields as equals: it starts at 3 and applies hash = 89 * hash + field
        // hash for each field, so proj_dbid 5 gives 89 * 3 + 5 = 272 after the first step.
        // valid_to uses Objects.hashCode, which gives 0 when it is null.
        int hash = 3;
        hash = 89 * hash + this.proj_dbid;
        hash = 89 * hash + this.proj_name.hashCode();
        hash = 89 * hash + this.proj_number.hashCode();
        hash = 89 * hash + this.description.hashCode();
        hash = 89 * hash + this.ext_ref_number.hashCode();
        hash = 89 * hash + this.ext_ref_text.hashCode();
        hash = 89 * hash + this.cust_number.hashCode();
        hash = 89 * hash + this.ext_cust_id.hashCode();
        hash = 89 * hash + this.cust_remarks.hashCode();
        hash = 89 * hash + this.company.hashCode();
        hash = 89 * hash + this.gen_agrmt_no.hashCode();
        hash = 89 * hash + this.keywords.hashCode();
        hash = 89 * hash + this.proj_date.hashCode();
        hash = 89 * hash + Objects.hashCode(this.valid_to);
        return hash;
    }
}
