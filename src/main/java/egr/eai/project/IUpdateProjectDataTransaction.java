/*
 * Declares a batch of project data edits: setters for header fields, customer data, keywords,
 * dates, languages and per-language texts, with commit and close ending the batch. Because it
 * extends AutoCloseable and redeclares close without a checked exception, it fits
 * try-with-resources without a catch block. Every setter may refuse with
 * ReadOnlyPropertyException, and those taking keyword lists, dates or texts may also throw
 * ArgumentException.
 */
package egr.eai.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.types.FormattedText;
import egr.epr.LanguageTag;

import java.time.LocalDate;
import java.util.List;

public interface IUpdateProjectDataTransaction extends AutoCloseable {
    /**
     * Overridden only to drop the throws Exception clause that AutoCloseable.close declares.
     */
    @Override
    public void close();

    public void commit();

    public void setProjectState(ProjectState projectState) throws ReadOnlyPropertyException;

    public void setProjectName(String projectName) throws ReadOnlyPropertyException;

    public void setProjectNumber(String projectNumber) throws ReadOnlyPropertyException;

    public void setDescription(String description) throws ReadOnlyPropertyException;

    public void setExternalReferenceNumber(String externalReferenceNumber) throws ReadOnlyPropertyException;

    public void setExternalReferenceText(String externalReferenceText) throws ReadOnlyPropertyException;

    public void setCustomerNumber(String customerNumber) throws ReadOnlyPropertyException;

    public void setExternalCustomerId(String externalCustomerId) throws ReadOnlyPropertyException;

    public void setCustomerRelatedRemarks(String customerRelatedRemarks) throws ReadOnlyPropertyException;

    public void setCompany(String company) throws ReadOnlyPropertyException;

    public void setGeneralAgreementNumber(String generalAgreementNumber) throws ReadOnlyPropertyException;

    public void setKeywords(List<String> keywords) throws ReadOnlyPropertyException, ArgumentException;

    public void setProjectDate(LocalDate projectDate) throws ReadOnlyPropertyException, ArgumentException;

    public void setValidToDate(LocalDate validToDate) throws ReadOnlyPropertyException, ArgumentException;

    public void setLanguages(List<LanguageTag> languages) throws ReadOnlyPropertyException;

    /**
     * Texts are keyed by both a text type and a language tag, so one project can hold a HeaderText
     * and a FooterText for each language.
     */
    public void setProjectText(ProjectTextType projectTextType, LanguageTag languageTag, FormattedText text)
            throws ReadOnlyPropertyException, ArgumentException;

    public void removeProjectText(ProjectTextType projectTextType, LanguageTag languageTag, boolean silent)
            throws ReadOnlyPropertyException;
}
