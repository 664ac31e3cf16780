/*
 * Each test records a command with newCmdRecord and then checks new commands against that record
 * with checkUpdate. Passing true as the last argument asks only for a structural match; passing
 * false asks for a match in every parameter.
 */
package egr.eai.impl.product.odb;

import egr.eai.gf.sg.Odb3DCmdRecord;
import egr.eai.types.Vector3;
import egr.eai.util.ORI;
import egr.generic.rpn.RpnValue;

import org.junit.jupiter.api.Test;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An update in place keeps the objects whose commands match their stored records: matching in
 * structure allows the update, matching in all parameters lets the command be skipped.
 */
class Odb3DCmdTest {

    @Test
    void geometryCommandsAreSkippedOnlyWithEqualParameters() {
        Odb3DCmdRecord rec = new Odb3DBlockCmd("o1", new Vector3(1, 2, 3)).newCmdRecord();

        assertTrue(new Odb3DBlockCmd("o1", new Vector3(1, 2, 3)).checkUpdate(null, rec, false));
        Odb3DBlockCmd larger = new Odb3DBlockCmd("o1", new Vector3(1, 2, 4));
        // Changing only the z size from 3 to 4 keeps the structure. The update is allowed, but the
        // command cannot be skipped.
        assertFalse(larger.checkUpdate(null, rec, false));
        assertTrue(larger.checkUpdate(null, rec, true));

        // A different object name or a different command type fails even the structural check.
        assertFalse(new Odb3DBlockCmd("o2", new Vector3(1, 2, 3)).checkUpdate(null, rec, true));
        assertFalse(new Odb3DSphereCmd("o1", 1).checkUpdate(null, rec, true));
    }

    @Test
    void attributeCommandsRunOnEveryUpdate() {
        Odb3DSetPositionCmd cmd = new Odb3DSetPositionCmd("o1", new Vector3(1, 0, 0));
        Odb3DCmdRecord rec = cmd.newCmdRecord();
        // Even with identical parameters the full match fails, so a position command is never
        // skipped.
        assertTrue(cmd.checkUpdate(null, rec, true));
        assertFalse(cmd.checkUpdate(null, rec, false));
    }

    @Test
    void odbReferencesCompareBlockArgumentsAndMaterials() throws ParseException {
        ORI ref = ORI.parse("::mfr::series::shelf");
        List<RpnValue> args = Arrays.asList(new RpnValue(2.5), new RpnValue("oak"));
        List<RpnValue> mat = Arrays.asList(new RpnValue("::mfr::series::wood"));
        Odb3DCmdRecord rec = new Odb3DOdbRefCmd("o1", ref, args, mat).newCmdRecord();

        assertTrue(new Odb3DOdbRefCmd("o1", ref, args, mat).checkUpdate(null, rec, false));
        // For an ODB reference, the block arguments and the referenced ORI both belong to the
        // structure. Changing the first argument from 2.5 to 3.0, or referring to desk instead of
        // shelf, fails even the structural check.
        assertFalse(new Odb3DOdbRefCmd("o1", ref, Arrays.asList(new RpnValue(3.0), new RpnValue("oak")), mat)
            .checkUpdate(null, rec, true));
        assertFalse(new Odb3DOdbRefCmd("o1", ORI.parse("::mfr::series::desk"), args, mat)
            .checkUpdate(null, rec, true));
    }
}
