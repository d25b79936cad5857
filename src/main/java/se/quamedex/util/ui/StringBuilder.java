/*
 * Fills a format string's numbered placeholders "[1]", "[2]", ... with the arguments in order,
 * replacing only the first occurrence of each.
 */
package se.quamedex.util.ui;

import java.util.regex.Matcher;

/**
 * A small class for generating strings for a format string with argument specifiers.
 *
 */
public final class StringBuilder{
  private StringBuilder(){
  }
  
  public static String build(String fmt, String arg){
    String[] args = new String[1];
    args[0] = arg;
    return build(fmt, args);
  }
  
  public static String build(String fmt, String[] args){
    String s = fmt;
    
    int len = args.length;
    // Only the placeholder for the last argument is checked: with two args "[2]" must appear, but
    // a missing "[1]" still passes.
    if(fmt.indexOf("["+len+"]") == -1){
      throw new IllegalArgumentException("StringBuilder: Arg missmatch. "+len+" args for fmt \""+fmt+"\"!");
    }
    try{
      for(int i = 1; i <= len; i++){
        String arg = args[i-1];
        if(arg == null)
          arg = "null";
        // The brackets are escaped so "[1]" matches literally, and quoteReplacement keeps any "$"
        // or "\" in the argument as plain text.
        s = s.replaceFirst("\\["+i+"\\]", Matcher.quoteReplacement(arg));
      }
    }catch(Exception e){
      System.err.println("Exception in StringBuilder.build()!");
      System.err.println("\tFmt = "+fmt);
      System.err.println("\tArgs:");
      for(int i = 0; i < len; i++){
        System.err.println("["+(i+1)+"] : "+args[i]);
      }
      throw new RuntimeException(e);
    }
    return s != null ? s : "ERR!";
  }
}
