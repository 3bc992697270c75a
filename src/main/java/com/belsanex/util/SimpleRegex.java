package com.belsanex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches text against a small wildcard syntax. Captured segments pile up in iSegments across
 * calls and are never cleared here.
 */
public class SimpleRegex {
	protected List<String> iSegments;
	protected boolean bExtract;

	/*
	 * 返回匹配长度，不匹配返回 -1
	 * # 数字  & 任意字符  * 任意串  + % 至少一个字符的串（% 总是抽取）
	 * @ 跳过至多一个字符  ? 前一字符可选  ^ 开头  $ 结尾
	 * { one | two } 多选一  \ 转义
	 */
	public int matchEx(char[] pText, int nTextPos, int nTextLen,
			char[] pFilter, int nFilterPos, int nFilterLen) {
		int nPos = 0;
		for (int i = 0; i < nFilterLen; i++) {
			int bMatch;
			char ch = pFilter[nFilterPos + i];
			int off = 0;
			switch (ch) {
			case '?':
				break;
			case '%':
			case '+':
				// '+' and '%' fall through to '*' with off = 1, so the rest of the pattern is
				// first tried one character later, which forces at least one character.
				off = 1; //go next
			case '*': {
				bMatch = -1;
				// The rest may also match empty at the end of the text.
				int j;
				for (j = nPos+off; j <= nTextLen && bMatch < 0; j++) {
					bMatch = matchEx(pText, nTextPos + j, nTextLen - j, pFilter,
							nFilterPos + i + 1, nFilterLen - i - 1);
					// A segment is added only after the rest of the pattern matched, so deeper
					// wildcards add theirs first. With bExtract set, only '%' captures; otherwise
					// every wildcard and '#' captures.
					if (bMatch >= 0)
						if (!bExtract || ch == '%')
							iSegments.add(new String(pText,
									nTextPos + nPos, j - nPos));
				}
				if (bMatch < 0)
					return bMatch;
				// the length up to where the rest matched, plus the rest
				return j - 1 + bMatch;
			}
			case '@': {
				bMatch = -1;
				// Tries the rest at the current position and at the next one, so at most one
				// character is skipped.
				int j;
				for (j = nPos; j <= nTextLen && j < nPos + 2 && bMatch < 0; j++) {
					bMatch = matchEx(pText, nTextPos + j, nTextLen - j, pFilter,
							nFilterPos + i + 1, nFilterLen - i - 1);
				}
				if (bMatch < 0)
					return bMatch;
				return j - 1 + bMatch;
			}
			case '#': {
				if (nPos < nTextLen && pText[nTextPos + nPos] >= '0' && pText[nTextPos + nPos] <= '9') {
					if(!bExtract)
						iSegments.add(new String(pText, nTextPos + nPos, 1));
					nPos++;
				}
				else
					return -1;
				break;
			}
		    case '&': {
				if (nPos >= nTextLen)
					return -1;
				nPos++;
				break;
			}
			case '{': {
				bMatch = -1;
				// Each alternative runs up to the next '|' or '}'. The first one that matches
				// wins, later ones are not tried, and i is left on '}'. A nested '{' does not end
				// an alternative.
				for (int nEnd; i < nFilterLen;) {
					for (nEnd = i + 1; nEnd < nFilterLen
							&& pFilter[nFilterPos + nEnd] != '|'
							&& pFilter[nFilterPos + nEnd] != '}'; nEnd++)
						;
					if (nEnd == nFilterLen)
						return -1; // '{...' 没有 '}'
					if (bMatch < 0)
						bMatch = matchEx(pText, nTextPos + nPos,
								nTextLen - nPos, pFilter, nFilterPos + i
										+ 1, nEnd - i - 1);
					i = nEnd;
					if (pFilter[nFilterPos + nEnd] == '}') {
						if (bMatch >= 0) {
							nPos += bMatch;
							break;
						} else
							return -1;
					}
				}
				break;
			}
			// Only requires that nothing has been consumed in this attempt. match tries only the
			// text's start for a pattern that begins with '^'.
			case '^': {
				if (nPos != 0)
					return -1;
				break;
			}
			case '$': {
				// Anything after '$' in the pattern is ignored.
				return nPos == nTextLen ? nPos : -1;
			}
			case '\\':
				ch = pFilter[nFilterPos + (++i)];
			default:
				if (nPos >= nTextLen || ch != pText[nTextPos + nPos]) {
					// A mismatching character followed by '?' is skipped together with the '?'. On
					// a match the '?' reaches its own case, which does nothing.
					if (i + 1 < nFilterLen && pFilter[nFilterPos + i + 1] == '?') {
						i++;
						continue;
					}
					return -1;
				}
				nPos++;
			}
			if (nPos > nTextLen)
				return -1;
		}
		return nPos;
	}

	public boolean match(char[] pText, int nTextPos, int nTextLen,
			char[] pFilter, int nFilterPos, int nFilterLen, boolean bExtract) {
		this.bExtract = bExtract;
		if(iSegments == null){
			iSegments = new ArrayList<String>();
		}
		// Tries each start offset in turn, so the pattern may match anywhere, unless it begins
		// with '^'. Empty text never matches.
		for (int i = 0; i < nTextLen; ++i) {
			if (matchEx(pText, nTextPos + i, nTextLen - i, pFilter, nFilterPos, nFilterLen) >= 0)
				return true;
			if (nFilterLen > 0 && pFilter[nFilterPos] == '^')
				break;
		}
		return false;
	}

	public boolean match(char[] pText, int nTextPos, int nTextLen,
			char[] pFilter, int nFilterPos, int nFilterLen) {
		return match(pText, nTextPos, nTextLen, pFilter, nFilterPos, nFilterLen,
				false);
	}

	public boolean match(String pText, String pFilter, boolean bExtract) {
		return match(pText.toCharArray(), 0, pText.length(), pFilter.toCharArray(), 0,
				pFilter.length(), bExtract);
	}

	public boolean match(String pText, String pFilter) {
		return match(pText, pFilter, false);
	}

	/**
	 * Index 0 is the most recently added segment.
	 */
	public String getSegment(int index) {
		return iSegments.get(iSegments.size()-1-index);
	}
}
