/*
 * Formats a string against a character mask. setMask compiles the mask into one token per output
 * position, and format walks those tokens in order, each reading at most one input char through a
 * shared index. Pattern tokens check and may case-convert the next char; literal tokens emit their
 * fixed char. Input that runs out is padded with the placeholder. A rejected char raises
 * ParseException carrying its input offset. The allowInvalid flag decides whether literals also
 * consume input.
 */
package com.melvetra.pushcard.utils;

import java.text.ParseException;
import java.util.ArrayList;

public class MaskFormatter {
    private String mask;
    private String validChars;
    private String invalidChars;
    /**
     * When true, each literal reads one input char and throws unless it equals the literal. When
     * false, literals are inserted without reading input.
     */
    private boolean allowInvalid = true;
    /**
     * Rebuilt by compileTokens on every setMask. The shared empty array stands for a null mask or
     * one that compiles to nothing.
     */
    private transient MaskToken[] tokens = EMPTY_TOKENS;

    /**
     * Written for each pattern token past the end of input, unless customPlaceholder has a char at
     * that index.
     */
    private char placeholder = ' ';
    private String customPlaceholder;

    private static final MaskToken[] EMPTY_TOKENS = new MaskToken[0];

    public MaskFormatter(String mask) {
        this();
        setMask(mask);
    }

    public MaskFormatter() {
    }

    public void setMask(String mask) {
        this.mask = mask;
        compileTokens();
    }

    public String getMask() {
        return mask;
    }

    private void compileTokens() {
        String mask = getMask();
        ArrayList<MaskToken> vector = new ArrayList<>();
        if (mask != null) {
            int max = mask.length();
            for (int i = 0; i < max; i++) {
                char currentChar = mask.charAt(i);
                // Mask codes: # digit, ? letter, A letter or digit, U letter upcased, L letter
                // lowercased, H hex digit upcased, * any char. A quote makes the next char a
                // literal, and a lone trailing quote is dropped. Everything else is a literal, so
                // "(###) ###-####" compiles to 14 tokens.
                switch (currentChar) {
                    case '#':
                        vector.add(new DigitChar());
                        break;
                    case '?':
                        vector.add(new LetterChar());
                        break;
                    case 'A':
                        vector.add(new AlphanumericChar());
                        break;
                    case 'U':
                        vector.add(new UpperCaseChar());
                        break;
                    case 'L':
                        vector.add(new LowerCaseChar());
                        break;
                    case 'H':
                        vector.add(new HexChar());
                        break;
                    case '*':
                        vector.add(new MaskToken());
                        break;
                    case '\'':
                        if (i + 1 < max) {
                            char nextChar = mask.charAt(++i);
                            vector.add(new LiteralChar(nextChar));
                        }
                        break;
                    default:
                        vector.add(new LiteralChar(currentChar));
                        break;
                }

            }
        }
        if (vector.size() == 0) {
            tokens = EMPTY_TOKENS;
        } else {
            tokens = new MaskToken[vector.size()];
            vector.toArray(tokens);
        }
    }

    public String getValidChars() {
        return validChars;
    }

    public String getInvalidChars() {
        return invalidChars;
    }

    public void setAllowInvalid(boolean allowInvalid) {
        this.allowInvalid = allowInvalid;
    }

    public boolean isAllowInvalid() {
        return allowInvalid;
    }

    public void setPlaceholder(char placeholder) {
        this.placeholder = placeholder;
    }

    public char getPlaceholder() {
        return placeholder;
    }

    public String getCustomPlaceholder() {
        return customPlaceholder;
    }

    public String format(Object value) throws ParseException {
        String text = value == null ? "" : value.toString();
        // The one-element array lets every token advance the same read position. E.g. mask "##-##"
        // with allowInvalid false and input "123" gives "12-3 ": the dash is inserted without
        // reading, and the last digit token pads with ' '.
        int[] textIndex = new int[1];
        textIndex[0] = 0;
        StringBuffer result = new StringBuffer();

        String customPlaceholder = getCustomPlaceholder();

        formatTokens(result, text, textIndex, customPlaceholder, tokens);
        return result.toString();
    }

    private void formatTokens(StringBuffer result, String text, int[] textIndex,
                              String customPlaceholder, MaskToken[] tokens) throws ParseException {
        for (int tokenIndex = 0; tokenIndex < tokens.length; tokenIndex++) {
            MaskToken token = tokens[tokenIndex];

            token.appendChar(result, text, textIndex, customPlaceholder);

        }
    }

    private class MaskToken {
        public char transform(char aChar) {
            return aChar;
        }

        /**
         * Fixed tokens accept only their own literal, because transform always returns it. Other
         * tokens test the transformed char against validChars and invalidChars, each check skipped
         * when its string is null.
         */
        public boolean matches(char aChar) {
            if (isFixed()) {
                return (transform(aChar) == aChar);
            }
            aChar = transform(aChar);

            String validChars = getValidChars();

            if (validChars != null && validChars.indexOf(aChar) == -1) {
                return false;
            }
            String invalidChars = getInvalidChars();

            return !(invalidChars != null && invalidChars.indexOf(aChar) != -1);
        }

        public boolean isFixed() {
            return false;
        }

        public void appendChar(StringBuffer toAppendTo, String text, int[] textIndex,
                               String customPlaceholder) throws ParseException {
            char c;
            // Past the end of input, c is the NUL char. A literal never emits it, because its
            // transform returns the literal.
            boolean validCharacter = textIndex[0] < text.length();
            if (validCharacter) {
                c = text.charAt(textIndex[0]);
            } else {
                c = 0;
            }
            if (isFixed()) {
                toAppendTo.append(transform(c));
                if (isAllowInvalid()) {
                    // Only a real input char is checked, so literals past the end are still
                    // emitted without error. With allowInvalid true, input "123" under "##-##"
                    // throws at offset 2.
                    if (validCharacter && c != transform(c)) {
                        throw new ParseException("Invalid character: " + c, textIndex[0]);
                    }
                    textIndex[0]++;
                }
            } else {
                if (textIndex[0] >= text.length()) {
                    // customPlaceholder is indexed by the shared input index, not by token
                    // position, and literals do not advance that index when allowInvalid is false.
                    if (customPlaceholder != null && textIndex[0] < customPlaceholder.length()) {
                        toAppendTo.append(customPlaceholder.charAt(textIndex[0]));
                    } else {
                        toAppendTo.append(getPlaceholder());
                    }
                    // The index keeps advancing past the end, so each later padding position reads
                    // the next customPlaceholder char.
                    textIndex[0]++;
                    return;
                }
                if (matches(c)) {
                    // Case and hex tokens emit the transformed char, so "a" under U becomes "A".
                    toAppendTo.append(transform(c));
                    textIndex[0]++;
                } else {
                    // The offset is the index of the rejected input char. MaskingTextWatcher uses
                    // it to delete exactly that char.
                    throw new ParseException("Invalid character: " + c, textIndex[0]);
                }
            }
        }
    }

    private class LiteralChar extends MaskToken {
        private char literal;

        public LiteralChar(char aLiteral) {
            literal = aLiteral;
        }

        @Override
        public char transform(char aChar) {
            return literal;
        }

        @Override
        public boolean isFixed() {
            return true;
        }
    }

    private class DigitChar extends MaskToken {
        @Override
        public boolean matches(char aChar) {
            // Character.isDigit also accepts Unicode digits from non-Latin scripts.
            return Character.isDigit(aChar) && super.matches(aChar);
        }
    }

    private class UpperCaseChar extends MaskToken {
        @Override
        public boolean matches(char aChar) {
            return Character.isLetter(aChar) && super.matches(aChar);
        }

        @Override
        public char transform(char aChar) {
            return Character.toUpperCase(aChar);
        }
    }

    private class LowerCaseChar extends MaskToken {
        @Override
        public boolean matches(char aChar) {
            return Character.isLetter(aChar) && super.matches(aChar);
        }

        @Override
        public char transform(char aChar) {
            return Character.toLowerCase(aChar);
        }
    }

    private class AlphanumericChar extends MaskToken {
        @Override
        public boolean matches(char aChar) {
            return Character.isLetterOrDigit(aChar) && super.matches(aChar);
        }
    }

    private class LetterChar extends MaskToken {
        @Override
        public boolean matches(char aChar) {
            return Character.isLetter(aChar) && super.matches(aChar);
        }
    }

    private class HexChar extends MaskToken {
        @Override
        public boolean matches(char aChar) {
            // Only ASCII 0-9 and a-f in either case pass, and transform then upcases letters, so
            // "ff" under "HH" gives "FF".
            return (aChar == '0' || aChar == '1' || aChar == '2' || aChar == '3'
                    || aChar == '4' || aChar == '5' || aChar == '6' || aChar == '7' || aChar == '8'
                    || aChar == '9'
                    || aChar == 'a' || aChar == 'A' || aChar == 'b' || aChar == 'B'
                    || aChar == 'c' || aChar == 'C' || aChar == 'd' || aChar == 'D' || aChar == 'e'
                    || aChar == 'E'
                    || aChar == 'f' || aChar == 'F') && super.matches(aChar);
        }

        @Override
        public char transform(char aChar) {
            return Character.isDigit(aChar) ? aChar : Character.toUpperCase(aChar);
        }
    }
}
