/*
 * Turns a URI template into a regular expression and extracts named values from URIs that match
 * it. compile walks the template once: each {name} becomes a group of non-operator characters,
 * each * becomes a group matching anything, a backslash quotes the next character, and the rest is
 * copied with some regex characters escaped. Names are stored in group order, so match pairs group
 * i+1 with names[i]. compile returns null when the template has neither variables nor wildcards.
 */
package com.belsanex.framework.am;

import com.belsanex.ParseException;
import com.belsanex.util.ObjectHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URITemplatePattern
{
    /**
     * match uses matches(), so the whole URI must fit the pattern, not just a part of it.
     */
    private Pattern pattern;

    /**
     * Group names in left-to-right order; wildcard groups are named *1, *2 and so on by their
     * position among wildcards.
     */
    private String[] names;

    public static final String OP_STRING = "+#./;?&=,!@|";
    /**
     * Same characters as OP_STRING with the dot preceded by a backslash, used inside the character
     * class below.
     */
    public static final String OP_STRING_REGEX = "+#\\./;?&=,!@|";

    /**
     * A variable captures zero or more characters up to the next operator such as '/', '.' or '?',
     * so an empty value also matches.
     */
    public static final String VAR_STRING_REGEX = "[^" + OP_STRING_REGEX + "]*";

    public static final String ANY_REGEX = ".*";

    protected URITemplatePattern()
    {

    }

    /**
     * Returns the index of the first '}' at or after from, or -1 if there is none; a nested '{'
     * gets no special handling.
     */
    public static int parseVariableName(char[] chars, int from)
    {
        for (int i = from; i < chars.length; i++)
        {
            if (chars[i] == '}') return i;
        }
        return -1;
    }

    /**
     * Only the listed characters are escaped; any other character, '^', '$' and '|' included, is
     * appended as it is and keeps its regex meaning.
     */
    public static void addRegex(StringBuffer sb, char ch)
    {
        switch (ch)
        {
            case '[':
                sb.append("\\[");
                break;
            case ']':
                sb.append("\\]");
                break;
            case '(':
                sb.append("\\(");
                break;
            case ')':
                sb.append("\\)");
                break;
            case '?':
                sb.append("\\?");
                break;
            case '+':
                sb.append("\\+");
                break;
            case '*':
                sb.append("\\*");
                break;
            case '.':
                sb.append("\\.");
                break;
            default:
                sb.append(ch);
                break;
        }
    }

    public static URITemplatePattern compile(String uri) throws ParseException
    {
        char[] chars = uri.toCharArray();
        StringBuffer sb = new StringBuffer();
        ArrayList<String> names = new ArrayList<String>();

        URITemplatePattern pattern = new URITemplatePattern();

        // Counts wildcards, both for the null check at the end and for numbering wildcard group
        // names.
        int hasAnyChar = 0;

        for (int i = 0; i < chars.length; i++)
        {
            char ch = chars[i];
            if (ch == '{')
            {
                int varEnd = parseVariableName(chars, i);
                // A missing '}' or an empty '{}' is rejected, and the message reports the 1-based
                // position of the '{'.
                if (varEnd < 0)
                    throw new ParseException("bad varable in url pattern '" + uri + "'(" + (i + 1) + ")");

                if (varEnd == i + 1)
                    throw new ParseException("empty varable in url pattern '" + uri + "'(" + (i + 1) + ")");

                // For '{id}' with '{' at i=5, varEnd is 8, so the name is the 2 characters "id";
                // setting i to varEnd lets the loop resume after the '}'.
                String varName = new String(chars, i + 1, varEnd - i - 1);
                i = varEnd;
                sb.append('(');
                sb.append(VAR_STRING_REGEX);
                sb.append(')');
                names.add(varName);
            }
            else if (ch == '\\')
            {
                // A trailing backslash has nothing to escape and is rejected; otherwise the next
                // character is quoted literally and consumed.
                if (i + 1 >= chars.length)
                    throw new ParseException("bad escape in url pattern '" + uri + "'(" + (i + 1) + ")");
                ch = chars[++i];
                sb.append(Pattern.quote(String.valueOf(ch)));
            }
            else if (ch == '*')
            {
                sb.append('(');
                sb.append(ANY_REGEX);
                sb.append(')');
                hasAnyChar++;
                names.add("*" + hasAnyChar);
            }
            else
            {
                addRegex(sb, ch);
            }
        }

        // a URI without variables or wildcards needs no pattern
        if (hasAnyChar == 0 && names.size() == 0) return null;

        // Groups and names were appended in the same order, which match depends on.
        pattern.names = names.toArray(ObjectHelper.EMPTY_STRINGS);
        pattern.pattern = Pattern.compile(sb.toString());

        return pattern;
    }

    public String[] getNames()
    {
        return names;
    }

    /**
     * Returns a map from each name to its captured text, or null when the URI does not match as a
     * whole. For '/user/{id}', the URI '/user/42' gives {id=42}, while '/user/42/x' gives null
     * because a variable cannot contain '/'.
     */
    public Map<String, String> match(String uri)
    {
        Matcher m = pattern.matcher(uri);
        if (m.matches())
        {
            int parts = names.length;
            // A capacity of twice the group count keeps the entries under the default load factor,
            // so the map never rehashes.
            Map<String, String> result = new HashMap<String, String>(parts * 2);

            for (int i = 0; i < parts; i++)
            {
                result.put(names[i], m.group(i + 1));
            }
            return result;
        }

        return null;
    }

}
