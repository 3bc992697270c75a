/*
 * Describes one command-line option for ArgParser: the id that next returns on a match, its short
 * and long names, how it takes a value, and the texts that printArgUsage prints.
 */
package com.belsanex.util;

public class ArgDef
{
    /**
     * Values for type: NONE takes no value, TIGHT takes it attached or as the next argument, and
     * FOLLOW takes it only as the next argument.
     */
    public static final int NONE = 0;
    public static final int TIGHT = 1;
    public static final int FOLLOW = 2;

    /**
     * Codes that ArgParser.next returns instead of an id, so an option id of 0 or below would be
     * mistaken for one of these.
     */
    public static final int NOT_ARG = 0;
    public static final int END = -1;
    public static final int BAD_ARG = -2;
    public static final int UNKNOWN_ARG = -3;

    public int id;
    public String shortName;
    public String longName;
    public String argDescription;
    public String description;
    public int type;

    public ArgDef(int id, String shortName, String longName, int type, String argDescription, String description)
    {
        this.id = id;
        this.longName = longName;
        this.shortName = shortName;
        this.argDescription = argDescription;
        this.description = description;
        this.type = type;
    }
    
    /**
     * Leaves both names null and type NONE, so next skips this entry and printArgUsage prints only
     * its description as a line of its own.
     */
    public ArgDef(String description)
    {
        this.description = description;
    }

    public ArgDef(int id, String longName, int type, String argDescription, String description)
    {
        this(id, null, longName, type, argDescription, description);
    }
}
