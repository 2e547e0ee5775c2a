/*
 * Builds one image per character by slicing a single glyph strip, and looks glyphs up by
 * character. load walks two parallel pipe-separated lists, one of characters and one of pixel
 * widths, and crops each glyph at a running x offset with the fixed cellHeight. getGlyph depends
 * on load having run first, because glyphs stays null until then.
 */
package com.teltezo.client;

import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.util.StringTokenizer;

public final class Alphabet
{
    /**
     * Token order must follow the left-to-right order of the glyphs in the image, and each token
     * pairs by position with the width at the same place in alphabetWidths.
     */
    private static String alphabetChars = 
    "a|b|c|d|e|f|g|h|i|j|k|l|m|n|o|p|q|r|s|t|u|v|w|x|y|z|~229|~228|~246|!|?|(|)|" 
    + ".|,|'|_|@|/|\\|*|+|-|1|2|3|4|5|6|7|8|9|0|=| ";
    private static String alphabetWidths = 
    "5|5|5|5|4|4|5|5|4|4|5|4|6|5|5|5|5|5|5|4|5|6|6|6|5|5|5|5|5|5|5|3|3|3|3|4|5|6|5|5|6|4|4|4|5|5|5|5|5|4|5|5|5|6|2";
    
    public static int cellHeight = 8;
    
    private static Image[] glyphs;
    
    public static Image getGlyph(char aChar)
    {
        char key = Character.toLowerCase(aChar);
        // Lookup is lower-cased, so upper case letters share the lower case glyphs; a code with no
        // glyph, or at or above the array length of 255, yields null.
        return key < glyphs.length ? glyphs[key] : null;
    }
    
    public static void load(Game game)
    {
        glyphs = new Image[255];
        
        int key = 0;
        int width = 0;
        int offset = 0;
        
        Image image = game.loadImage("alfabet.gif");
        StringTokenizer t0 = new StringTokenizer(alphabetChars, "|");
        StringTokenizer t1 = new StringTokenizer(alphabetWidths, "|");
        
        while(t0.hasMoreTokens())
        {
            String token = t0.nextToken();
            width = Integer.parseInt(t1.nextToken());
            
            // "~nnn" tokens give the character code directly
            if(token.startsWith("~"))
                key = Integer.parseInt(token.substring(1));
            else
                key = (int) token.charAt(0);
                
            ImageFilter f = new CropImageFilter(offset, 0, width, cellHeight);
            ImageProducer p = new FilteredImageSource(image.getSource(), f);
            glyphs[key] = 
                game.waitForImage(game.createImage(p));
            // Offsets add up from zero, so with widths 5, 5 and 5 the first three glyphs start at
            // x 0, 5 and 10.
            offset += width;
        }
    }
}
