package splg.data.falldaten;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import splg.data.falldaten.parser.SplgTextParser;
import splg.data.falldaten.parser.SwissDrgParser;

class NormalizeTest {

	@Test
	void numbersLoseTheirLeadingZeros() {
		Falldaten f = SplgTextParser.parse("SPLG-INPUT\nfallid=1;ggw=0420;ssw=000;dmb= 12h \nICD I219\nCHOP\n");
		assertEquals("420", f.ggw);
		assertEquals("0", f.ssw);
		assertEquals("12h", f.dmb); // no number: trimmed, left as it is

		Falldaten s = SwissDrgParser.parse("1;50;0;;;;;20230101;;;;I219;");
		assertEquals("", s.ggw);
	}

}
