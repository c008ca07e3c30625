/*
 * Checks TextCapitalizer's word capitalization: only the first letter after a delimiter is raised
 * and the other letters are kept as they are. Whitespace splits words by default, null and empty
 * input come back unchanged, and it also checks that a layout's QuestrialFont view loads the
 * bundled questrial.ttf typeface.
 */
package common.utils;

import android.view.LayoutInflater;
import android.view.View;

import com.pelreno.R;

import org.junit.Test;

import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: TextCapitalizer and the QuestrialFont text views. */
public class TextHelpersTest extends AppTest {

    @Test
    public void capitalizesTheFirstLetterOfEachWord() {
        // A tab splits words like a space, and "ALPHA TEL" is already capitalized, so it is
        // returned unchanged.
        assertEquals("Alpha Tel\tMobile", TextCapitalizer.capitalizeWords("alpha tel\tmobile"));
        assertEquals("ALPHA TEL", TextCapitalizer.capitalizeWords("ALPHA TEL"));
        // With '-' as the only delimiter the space no longer splits words: "ab-cD ef" becomes
        // "Ab-CD ef".
        assertEquals("Ab-CD ef", TextCapitalizer.capitalizeWords("ab-cD ef", '-'));
        // An empty delimiter array capitalizes nothing.
        assertEquals("ab cd", TextCapitalizer.capitalizeWords("ab cd", new char[0]));
        assertEquals("", TextCapitalizer.capitalizeWords(""));
        assertNull(TextCapitalizer.capitalizeWords(null));
    }

    @Test
    public void layoutTextViewsUseTheBundledFont() {
        View splash = LayoutInflater.from(app).inflate(R.layout.activity_main, null);
        QuestrialFont text = (QuestrialFont) splash.findViewById(prepaid.mobile.balance.check.R.id.privacyPolicyTxt);
        assertNotEquals(android.graphics.Typeface.DEFAULT, text.getTypeface());
        // The shadow typeface's family name holds the font's asset path, which proves the bundled
        // font was loaded.
        assertTrue(shadowOf(text.getTypeface()).getFontDescription().getFamilyName().contains("font/questrial.ttf"));
    }
}
