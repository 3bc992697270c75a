/*
 * Walks an argument array one item at a time against a table of ArgDef entries, and prints usage
 * and error text. After begin stores the array and resets the position, each next call consumes
 * one or two arguments and returns the matched id, NOT_ARG for a plain value, BAD_ARG, or END.
 * getValue and getArg then expose what that call read. Entry 0 of the table supplies the usage
 * text after the program name, and entries from 1 on are listed as option help.
 */
package com.belsanex.util;

public class ArgParser
{
    /**
     * Order matters: next returns the first definition whose name fits, so with TIGHT prefix
     * matching an earlier short name can capture a later, longer one.
     */
    private ArgDef[] definitions;
    private String[] args;
    /**
     * Set only by TIGHT, FOLLOW and positional results; a NONE option or a BAD_ARG leaves the
     * previous value in place.
     */
    private String currentValue;
    private int currentIndex;
    private String currentArg;
    private String version;
    private String program;
    
    public ArgParser(String program, String version, ArgDef[] definitions)
    {
        this.definitions = definitions;    
        this.version = version;
        this.program = program;
    }
    
    /**
     * Must run before next, which reads args without a null check; calling it again restarts
     * parsing on a new array.
     */
    public void begin(String[] args)
    {
        this.args = args;
        currentIndex = 0;
    }
    
    /**
     * Any argument starting with "-", including something like "-5", is treated as an option. Both
     * an unknown name and a missing value give BAD_ARG.
     */
    public int next()
    {
        if (currentIndex >= args.length)
            return ArgDef.END;
        
        currentArg = args[currentIndex];
        String arg = currentArg;
        
        // Checked before the single dash, since every "--" argument also starts with "-".
        if (arg.startsWith("--"))
        {
            arg = arg.substring(2);
            
            // Scanning starts at entry 1, so the usage entry at index 0 is never matched as a long
            // name.
            for (int i = 1; i < definitions.length; i++) 
            {
                if (definitions[i].longName == null)
                    continue;
                
                if (definitions[i].type == ArgDef.TIGHT) // Pattern --name
                {
                    // Prefix match: with longName "out", "--outfile.txt" returns the id with value
                    // "file.txt", while "--out" alone takes the next argument as its value.
                    if (arg.startsWith(definitions[i].longName)) // name match
                    {
                        if (arg.equals(definitions[i].longName)) // name only - value is next
                        {
                            // The name is the last argument, so there is nothing to read as its
                            // value; the position is not advanced, and a further next call sees
                            // the same argument again.
                            if (currentIndex == args.length - 1) // no value
                                return ArgDef.BAD_ARG;
                            else
                                currentValue = args[currentIndex + 1]; //fetch value
                                
                            // Skips both the name and the value taken from the next slot.
                            currentIndex += 2;
                            return definitions[i].id;
                        }
                        else
                        {
                            currentValue = arg.substring(definitions[i].longName.length()); // fetch value
                            currentIndex++;
                            return definitions[i].id;
                        }                       
                    }
                }
                else if (definitions[i].type == ArgDef.FOLLOW) // Pattern --name [value]
                {
                    if (definitions[i].longName.equals(arg)) // name match
                    {
                        if (currentIndex == args.length - 1) // no value
                            return ArgDef.BAD_ARG;
                        else
                            currentValue = args[currentIndex + 1]; //fetch value
                            
                        currentIndex += 2;
                        return definitions[i].id;
                    }                   
                }
                else // Pattern --name
                {
                    if (definitions[i].longName.equals(arg)) // name match
                    {
                        currentIndex += 1;
                        return definitions[i].id;
                    }
                }                
            }
            
            return ArgDef.BAD_ARG;
        }
        else if (arg.startsWith("-"))
        {
            arg = arg.substring(1);
            
            for (int i = 0; i < definitions.length; i++) 
            {
                if (definitions[i].shortName == null)
                    continue;
                
                if (definitions[i].type == ArgDef.TIGHT) // Pattern -name
                {
                    // Same prefix rule as the long form: shortName "o" makes "-ofoo" return value
                    // "foo", while "-o foo" reads "foo" from the next argument.
                    if (arg.startsWith(definitions[i].shortName)) // name match
                    {
                        if (arg.equals(definitions[i].shortName)) // name only - value is next
                        {
                            if (currentIndex == args.length - 1) // no value
                                return ArgDef.BAD_ARG;
                            else
                                currentValue = args[currentIndex + 1]; // fetch value
                                
                            currentIndex += 2;
                            return definitions[i].id;
                        }
                        else
                        {
                            currentValue = arg.substring(definitions[i].shortName.length()); // fetch value
                            currentIndex++;
                            return definitions[i].id;
                        }                       
                    }
                }
                else if (definitions[i].type == ArgDef.FOLLOW) // Pattern -name [value]
                {
                    if (definitions[i].shortName.equals(arg)) // name match
                    {
                        if (currentIndex == args.length - 1) // no value
                            return ArgDef.BAD_ARG;
                        else
                            currentValue = args[currentIndex + 1]; // fetch value
                            
                        currentIndex += 2;
                        return definitions[i].id;
                    }                   
                }
                else // Pattern -name
                {
                    if (definitions[i].shortName.equals(arg)) // name match
                    {
                        currentIndex += 1;
                        return definitions[i].id;
                    }
                }                
            }
            
            return ArgDef.BAD_ARG;
        }
        else
        {
            // Anything that does not start with "-" is a positional value, reported as NOT_ARG
            // with its text available through getValue.
            currentValue = arg; // fetch value
            currentIndex++;
            return ArgDef.NOT_ARG;
        }
    }
    
    public String getValue()
    {
        return currentValue;
    }
    
    /**
     * Returns the raw text of the argument last examined, dashes included, which shows the item
     * that produced a BAD_ARG.
     */
    public String getArg()
    {
        return currentArg;
    }
        
    public void printVersion()
    {
        System.out.println(version);
    }
    
    /**
     * Writes to standard error: first the usage line, then one or two lines for each entry from
     * index 1 on.
     */
    public void printArgUsage()
    {
        System.err.println("Usage: " + program + " " + definitions[0].description);
        
        for (int i = 1; i < definitions.length; i++) 
        {
            ArgDef def = definitions[i];
            
            // An entry without argDescription prints its description unindented, as a line of
            // section text, or prints a blank line when both texts are null.
            if (def.argDescription == null)
            {
                if (def.description != null)
                    System.err.println(String.format("%s", def.description));
                else
                    System.err.println();
            }
            else
            {
                if (def.description != null)
                {
                    if (def.argDescription.length() > 24)
                    {
                        System.err.println(String.format("  %s", def.argDescription));
                        System.err.println(String.format("  %-24s %s", "", def.description));
                    }
                    else
                    {
                        System.err.println(String.format("  %-24s %s", def.argDescription, def.description));
                    }
                }
                else
                {
                    System.err.println(String.format("  %s", def.argDescription));
                }
            }
        }
    }
    
    /**
     * Prints the message and the full usage, then ends the JVM with status -1, so it never
     * returns.
     */
    public void printErrorWithHelp(String error)
    {
        System.err.println(error);
        printArgUsage();
        System.exit(-1);
    }
    
    /**
     * Same as printErrorWithHelp, but without the usage listing.
     */
    public void printError(String error)
    {
        System.err.println(error);
        System.exit(-1);
    }
}
