/*
 * Turns tag text made of key=value lines into a map, where a line without an equals sign continues
 * the value of the previous key. main reads one tag file and prints a single entry from it.
 */
package com.brarotro.scrittura.util;

import com.brarotro.tools.remote.OutputLogger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public final class TagStringToMap {
  public static Map Convert(String input) throws IOException{
    HashMap map = new HashMap();
    LineNumberReader in = new LineNumberReader(new StringReader(input));
    String line, key = null, val = "";
    int eqPos;
    while ((line = in.readLine()) != null){
      // Blank lines are trimmed to nothing and then skipped by the length check below.
      line = line.trim();
      eqPos = line.indexOf("=");
      if (eqPos == -1){
        line = line.trim();
        if (line.length()>0){
          val += "\n"+line;
          // Each continuation line is joined with a newline, and the entry is stored again, so
          // "{A}=x" followed by "y" gives A -> "x\ny". Text that comes before the first key builds
          // up in val but is never stored, because val is reset when a key line arrives.
          if (key != null) map.put(key, val);
        }
      }
      else {
        val = "";
        val = line.substring(eqPos+1);
        // Only the first '=' splits the line, so a value may contain more equals signs. Braces in
        // the key become spaces and are trimmed, so "{Name}" and "Name" share one entry, and a
        // later line overwrites an earlier one.
        key = line.substring(0,eqPos);
        key = key.replace('{',' ');
        key = key.replace('}',' ');
        key = key.trim();
        val = val.trim();
        map.put(key, val);
      }
    }
    return map;
  }
  public static void main(String args[]){
    try {
      File file = new File("c:\\opt\\scrittura3\\tagfiles\\VCO.tag");
      Reader reader = new FileReader(file);
      char chars[] = new char[(int)file.length()];
      reader.read(chars);
      String buf = new String(chars);
      Map map = Convert(buf);
      OutputLogger.println("'"+map.get("ProductDefID")+"'");
    } catch (Exception e){
      OutputLogger.println(e.getMessage());
      e.printStackTrace();
    }
  }
}
