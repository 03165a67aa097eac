package splg.util.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CSVLineTest {

	@Test
	void doubledQuoteInAQuotedFieldIsOneQuote() {
		assertEquals(List.of("a", "say \"hi\" now", ""), CSVLine.parse("a,\"say \"\"hi\"\" now\","));
	}

}
