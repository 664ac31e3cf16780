/*
 * Implements the parser interface by forwarding each request to the static parsing methods of
 * CobraFormat. It holds no fields, so instances share no state. The string overloads create a root
 * parse context before delegating. The nested factory provides a new instance each time it is
 * asked.
 */
package egr.eai.impl.gf.cobra;

import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.IOFMLParser;
import egr.eai.ofml.OFMLParserFactory;
import egr.eai.util.TranslationMap;
import egr.generic.LanguageMap;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

class OFMLParser implements IOFMLParser
{
    @Override
    public <T> T parse(Class<T> expectedType, String src) 
      throws IllegalArgumentException, ParseException, ClassCastException
    {
        // With no charset given, the JVM's default charset is used.
        return parse(expectedType, src, Charset.defaultCharset());
    }
    
    @Override
    public <T> T parse(Class<T> expectedType, String src, Charset charset) 
      throws IllegalArgumentException, ParseException, ClassCastException
    {
        // A source string is a complete top-level value, so the new context is parsed with isRoot
        // set to true.
        return parse(expectedType, IOFMLParseContext.newInstance(src, charset), true);
    }
    
    @Override
    public <T> T parse(Class<T> expectedType, IOFMLParseContext context, boolean isRoot) 
      throws IllegalArgumentException, ParseException, ClassCastException
    {
        return CobraFormat.parse(expectedType, context, isRoot);
    }
    
    @Override
    public ArrayList<Object> parse(List<Class<?>> expectedTypes, IOFMLParseContext context) 
      throws ParseException
    {
        // Parses one value per entry of expectedTypes, in the order given, and collects them into
        // the returned list.
        return CobraFormat.parse(expectedTypes, context);
    }
    
    @Override
    public <T> List<T> parseSequence(Class<T> expectedType, 
                                     IOFMLParseContext context, boolean isRoot) 
      throws ParseException
    {
        return CobraFormat.parseSequence(expectedType, context, isRoot);
    }
    
    @Override
    public TranslationMap parseStringOrLanguageMap(IOFMLParseContext context)
      throws ParseException
    {
        return CobraFormat.parseStringOrLanguageMap(context);
    }
    
    @Override
    public TranslationMap parseLanguageMap(IOFMLParseContext context, boolean isRoot)
      throws ParseException
    {
        return CobraFormat.parseLanguageMap(context, isRoot);
    }

    @Override
    public <T> LanguageMap<T> parseLanguageMap(Class<T> expectedType, 
                                               IOFMLParseContext context, boolean isRoot)
      throws ParseException
    {
        return CobraFormat.parseLanguageMap(expectedType, context, isRoot);
    }
    
    /**
     * Each _newInstance call returns a fresh parser; because the parser is stateless, instances
     * can be created freely.
     */
    public static final class Factory extends OFMLParserFactory
    {
        @Override
        protected IOFMLParser _newInstance()
        {
            return new OFMLParser();
        }
    }
}
