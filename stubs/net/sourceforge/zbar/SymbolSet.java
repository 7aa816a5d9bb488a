/*
 * Stand-in for ZBar's Android binding (net.sourceforge.zbar): the symbols of the last scanned image.
 */
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

public class SymbolSet extends AbstractCollection<Symbol>
{
    private final List<Symbol> _symbols;


    SymbolSet( List<Symbol> symbols )
    {
        _symbols = symbols;
    }


    @Override
    public Iterator<Symbol> iterator()
    {
        return _symbols.iterator();
    }


    @Override
    public int size()
    {
        return _symbols.size();
    }
}
