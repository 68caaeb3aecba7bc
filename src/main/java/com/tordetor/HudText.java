package com.tordetor;

/** Map any text onto the glyphs the RuneScape bitmap fonts bundle. The in-game
 * fonts carry no Braille block (U+2800-U+28FF) or other symbol planes, so a
 * stray glyph renders as an empty box; scrub text before it reaches a HUD
 * component. */
final class HudText
{
	private HudText() {}

	/**
	 * Turns s into text the bitmap fonts can draw; null or empty gives "". Letters and digits of
	 * any script and Unicode space characters pass through, symbols with an ASCII look-alike are
	 * swapped for it and other symbols are dropped. Example: "Buy → sell" becomes "Buy -> sell".
	 */
	static String ascii(String s)
	{
		if (s == null || s.isEmpty())
		{
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); )
		{
			// Reads by code point so a surrogate pair is kept or dropped whole, never split in
			// half.
			int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			if (cp >= 0x2800 && cp <= 0x28FF)
			{
				continue; // Braille dots: the empty boxes.
			}
			switch (cp)
			{
				case 0x2026:
				case 0x22EF: // ellipsis
					out.append("...");
					break;
				case 0x00B7:
				case 0x2022:
				case 0x2219:
				case 0x22C5: // separator dots
					out.append(" | ");
					break;
				case 0x2192:
				case 0x21D2:
				case 0x2794: // arrows
					out.append("->");
					break;
				case 0x2190:
					out.append("<-");
					break;
				case 0x2013:
				case 0x2014:
				case 0x2212: // en/em dash, minus
					out.append('-');
					break;
				case 0x00D7:
				case 0x2715: // multiplication sign
					out.append('x');
					break;
				case 0x2264:
					out.append("<=");
					break;
				case 0x2265:
					out.append(">=");
					break;
				case 0x2018:
				case 0x2019: // curly single quotes
					out.append('\'');
					break;
				case 0x201C:
				case 0x201D: // curly double quotes
					out.append('"');
					break;
				default:
					// A control becomes a space, so two words split by a newline still stay apart.
					if (cp < 0x20)
					{
						out.append(' '); // newline and other controls
					}
					else if (cp <= 0x7E
						|| Character.isLetterOrDigit(cp) || Character.isSpaceChar(cp)
						|| cp == ',' || cp == '.' || cp == '/' || cp == '%' || cp == ':'
						|| cp == '+' || cp == '-' || cp == '(' || cp == ')' || cp == '#'
						|| cp == '@' || cp == '=' || cp == '?' || cp == '!' || cp == '&'
						|| cp == '\'' || cp == '"' || cp == '|')
					{
						out.appendCodePoint(cp);
					}
					// anything else is dropped
			}
		}
		// Removed glyphs can leave doubled spaces and stray edges.
		return out.toString().replace("  ", " ").trim();
	}
}
