/*
 * Splits the text that follows a command name into a list of raw argument strings, using the MDX
 * scanner. The main constructor also records where the first range token sat among the arguments,
 * while createForLoadPartitions keeps range tokens as ordinary arguments and records no range.
 * Callers then read arguments by position, test for a name, read a NAME:int option, or take the
 * remaining arguments as a list that must fit the recorded range.
 */
package rallemex.xmla.model.message.execute;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.mdx.scanner.CdMdxScanner;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.mdx.scanner.token.CdMdxDelimitedIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxKeywordToken;
import rallemex.common.mdx.scanner.token.CdMdxNumberToken;
import rallemex.common.mdx.scanner.token.CdMdxRegularIdentifierToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaCommandArguments {
 /**
  * Used only as the prefix of error messages.
  */
 private final String command;

 private final List<String> rawArgs = new ArrayList<>();
 /**
  * Number of arguments collected before the first range token, which is also the index of the
  * argument right after it; -1 when there is none.
  */
 private final int rawArgsRange;


 public XmlaCommandArguments(String command, String statement) {
  this.command = command;

  // Assumes the trimmed statement begins with the command. For command "CMD" and statement "  CMD
  // x y " this leaves "x y".
  String arguments = statement.trim().substring(command.length()).trim();
  if (arguments.isEmpty()) {
   rawArgsRange = -1;
   return;
  }

  try {
   CdMdxScanner scanner = new CdMdxScanner();
   List<CdMdxToken> tokens = scanner.scan(arguments, "?");

   int rangePos = -1;
   for (CdMdxToken token : tokens) {
    // Tokens the scanner marks invisible are skipped and never become arguments.
    if (token.isInvisible()) {
     continue;
    }

    // Only the first range token is recorded and left out of the list; later ones go through the
    // type checks below.
    if (token.getKind() == CdMdxTokenKind.RANGE && rangePos == -1) {
     // With tokens a, range, b this is 1, and rawArgs ends as [a, b].
     rangePos = rawArgs.size();
     continue;
    }

    if (token instanceof CdMdxRegularIdentifierToken) {
     rawArgs.add(((CdMdxRegularIdentifierToken) token).getIdentifier());
    } else if (token instanceof CdMdxDelimitedIdentifierToken) {
     rawArgs.add(((CdMdxDelimitedIdentifierToken) token).getIdentifier());
    } else if (token instanceof CdMdxNumberToken || token instanceof CdMdxKeywordToken) {
     rawArgs.add(token.getLexeme());
    } else {
     // Any other token type aborts; the offset counts from the start of the trimmed argument text.
     String error = command + ": illegal argument (pos:" + token.getStartOffset() + ") " + token.getLexeme();
     throw new CdRuntimeException(error);
    }
   }
   rawArgsRange = rangePos;
  } catch (CdMdxScannerException ex) {
   // Scanner failures are rethrown with the command name in front of their message.
   throw new CdRuntimeException(ex, command + ": error " + ex.getMessage());
  }
 }

 protected XmlaCommandArguments(String command, List<String> rawArgs, int rawArgsRange) {
  this.command = command;
  // The given list is copied into this object's own list, so an empty immutable list is fine here.
  this.rawArgs.addAll(rawArgs);
  this.rawArgsRange = rawArgsRange;
 }


 public static XmlaCommandArguments createForLoadPartitions(String command, String statement) {
  String arguments = statement.trim().substring(command.length()).trim();
  if (arguments.isEmpty()) {
   return new XmlaCommandArguments(command, Collections.emptyList(), -1);
  }

  try {
   List<String> rawArgs = new ArrayList<>();
   CdMdxScanner scanner = new CdMdxScanner();
   List<CdMdxToken> tokens = scanner.scan(arguments, "?");

   for (CdMdxToken token : tokens) {
    if (token.isInvisible()) {
     continue;
    }

    // Unlike the main constructor, each range token is kept as an argument by its lexeme, and the
    // range index stays -1, so isRange is false.
    if (token.getKind() == CdMdxTokenKind.RANGE) {
     rawArgs.add(token.getLexeme());
     continue;
    }

    if (token instanceof CdMdxRegularIdentifierToken) {
     rawArgs.add(((CdMdxRegularIdentifierToken) token).getIdentifier());
    } else if (token instanceof CdMdxDelimitedIdentifierToken) {
     rawArgs.add(((CdMdxDelimitedIdentifierToken) token).getIdentifier());
    } else if (token instanceof CdMdxNumberToken || token instanceof CdMdxKeywordToken) {
     rawArgs.add(token.getLexeme());
    } else {
     String error = command + ": illegal argument (pos:" + token.getStartOffset() + ") " + token.getLexeme();
     throw new CdRuntimeException(error);
    }
   }
   return new XmlaCommandArguments(command, rawArgs, -1);
  } catch (CdMdxScannerException ex) {
   throw new CdRuntimeException(ex, command + ": error " + ex.getMessage());
  }
 }


 public boolean isEmpty() {
  return rawArgs.isEmpty();
 }

 public int size() {
  return rawArgs.size();
 }

 public String get(int argPos) {
  return rawArgs.get(argPos);
 }

 /**
  * Only the upper bound is checked; the name appears only in the error message.
  */
 public String get(String argName, int argPos) {
  if (argPos >= rawArgs.size()) {
   throw new CdRuntimeException(command + ": missing parameter [name:" + argName + "]");
  }
  return rawArgs.get(argPos);
 }

 public boolean hasByName(String name) {
  for (String rawArg : rawArgs) {
   // The comparison is a case-insensitive match on the whole argument.
   if (rawArg.equalsIgnoreCase(name)) {
    return true;
   }
  }
  return false;
 }

 @Nullable
 public Integer getByNameOptionalInt(String name) {
  for (String rawArg : rawArgs) {
   // With name "count", an argument "Count:25" matches the prefix "COUNT:" and yields 25. The
   // first match wins, and a non-numeric value makes parseInt throw NumberFormatException.
   String prefix = name.toUpperCase() + ":";
   if (rawArg.toUpperCase().startsWith(prefix)) {
    String valueS = rawArg.substring(prefix.length());
    int value = Integer.parseInt(valueS);
    return value;
   }
  }
  return null;
 }

 public List<String> getAsList(String argName, int argPos) {
  if (argPos >= rawArgs.size()) {
   throw new CdRuntimeException(command + ": missing parameter [name:" + argName + "]");
  }
  // subList is a view backed by rawArgs, not a separate copy.
  List<String> args = rawArgs.subList(argPos, rawArgs.size());
  // With a range, exactly two arguments must remain and the range must sit between them. For args
  // [x, a, b] with range index 2 and argPos 1, the size is 2 and 2 equals 1 + 1, so it passes.
  if (rawArgsRange != -1 && (args.size() != 2 || rawArgsRange != argPos + 1)) {
   throw new CdRuntimeException(command + ": range parameter [name:" + argName + "] type mismatch");
  }
  return args;
 }

 public boolean isRange() {
  return rawArgsRange != -1;
 }

}
