/*
 * Checks CmdLine.parse on both the --name value and --name=value forms, lookup whatever the case
 * of the name, and the __SPACE__, __AMP__ and __TAB__ constants. It also checks that a name with
 * no value, or one followed by another name, is not stored.
 */
package amo.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class CmdLineTest {

    @Test
    void argumentsAreReadInBothFormsWithSpecialCharConstants() {
        CmdLine cmdLine = new CmdLine();
        cmdLine.parse(new String[]{"--mode", "to-fo", "--section=TEST", "--title", "a__SPACE__b__AMP__c", "--tab", "a__TAB__b", "--last"});
        assertEquals("to-fo", cmdLine.getValue("mode"));
        // Read back as SECTION although given as section.
        assertEquals("TEST", cmdLine.getValue("SECTION"));
        assertEquals("a b&c", cmdLine.getValue("title"));
        assertEquals("a\tb", cmdLine.getValue("tab"));
        assertFalse(cmdLine.containsKey("last"));
    }

    @Test
    void argumentFollowedByAnotherArgumentIsIgnored() {
        CmdLine cmdLine = new CmdLine();
        cmdLine.parse(new String[]{"--mode", "--section", "TEST"});
        assertFalse(cmdLine.containsKey("mode"));
        assertEquals("TEST", cmdLine.getValue("section"));
    }
}
