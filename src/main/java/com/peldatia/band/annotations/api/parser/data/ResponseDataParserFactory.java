/*
 * Keeps an ordered list of response parsers and returns the first whose isParsable accepts a path;
 * unmatched paths throw IllegalStateException.
 */
package com.peldatia.band.annotations.api.parser.data;

import java.util.ArrayList;
import java.util.List;

public class ResponseDataParserFactory {

	private static List<ResponseDataParser> parserList = new ArrayList<ResponseDataParser>();
	
	static {
		parserList.add(new V1ResponseDataParser());
		parserList.add(new V0ResponseDataParser());
	}
	
	public static ResponseDataParser getResponseDataParser(String path) {
		for (ResponseDataParser parser : parserList) {
			if (parser.isParsable(path)) {
				return parser;
			}
		}
		throw new IllegalStateException("path [" + path + "] is not supported format!");
	}
	
	public static void addParser(ResponseDataParser parser) {
		// Added parsers are appended, so they are tried only after the built-in V1 and V0 parsers.
		parserList.add(parser);
	}

}
