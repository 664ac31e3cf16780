/*
 * Decodes an empty JSON object into a ListProjectsOptions through the type that GDCContext gives
 * for that class, then compares its project group pattern with a new instance's.
 */
package egr.eai.project.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.generic.gdr.convert.GDCContext;
import egr.generic.gdr.json.JSONDecoder;

import org.junit.jupiter.api.Test;

class ListProjectsOptionsTest {

    /** Options that leave the project group pattern out match every group, as new options do. */
    @Test
    void omittedProjectGroupPatternDecodesAsWildcard() throws Exception {
        // An empty object supplies no project group pattern, which is the case under test.
        JSONDecoder decoder = new JSONDecoder("{}");
        assertTrue(decoder.beginDecoding());
        ListProjectsOptions options = GDCContext.newInstance(ListProjectsOptions.class)
            .getReferenceType(ListProjectsOptions.class).decode(decoder);
        // Comparing with a new instance instead of a literal keeps the test right if the default
        // pattern changes.
        assertEquals(new ListProjectsOptions().getProjectGroupPattern(), options.getProjectGroupPattern());
    }
}
