/**
 * Finds names by asking a fixed chain of symbol tables in order, with this table last. When a name
 * is still unknown and contains a dot, the text before the last dot is loaded by reflection as a
 * Symbols resolver and searched. If that also fails, the name is allocated here, and overflow
 * surfaces as SExpException.
 */
public final class NameTable extends Symbols {

    public static NameTable instance = new NameTable();

    /**
     * The order decides which table wins when two of them define the same name.
     */
    private Symbols resolvers[] = new Symbols[] { Constants.instance,
        Arithmetic.instance, Logic.instance, Builtins.instance,
        ListBuiltins.instance, TextBuiltins.instance, CellBuiltins.instance,
        this, };

    private int resolverCount = resolvers.length;

    /**
     * Resets this table's storage to 10000 bytes and 200 entries, then initialises the others.
     */
    public final void init() {
        memory = new byte[10000];
        ops = new NameEntry[200];
        namesArrayCount = 0;
        namesCount = 0;
        // the last resolver is this table itself
        for (int i = 0; i < resolverCount - 1; i++) {
            resolvers[i].init();
        }        
    }
    
    public final FunctionName lookupName(String text) {
        FunctionName symbol = null;
        for (int i = 0; i < resolverCount; i++) {
            symbol = resolvers[i].find(text);
            if (symbol != null)
                break;
        }
        return symbol;        
    }
    
    public final FunctionName resolveName(String name) throws SExpException {
        FunctionName symbol;
        if ((symbol = lookupName(name)) == null) {
            String parent;
            Symbols resolver;
            // For "a.b.c" the parent is "a.b", which is loaded as a class.
            if ((parent = parentName(name)) != null &&
                (resolver = loadResolver(parent)) != null) {
                SExpression.logMessage("initializing names for " + name);
                resolver.init();
                SExpression.logMessage("names initialized");
                // The loaded resolver is used only for this lookup and is not added to resolvers.
                symbol = resolver.find(name);
            }
            if (symbol == null) {
                try {
                    // Allocation that runs past the arrays throws ArrayIndexOutOfBoundsException,
                    // which is reported as a name table overflow.
                    symbol = allocate(name);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    SExpression.logMessage("tables overflow? namesArrayCount=" + namesArrayCount + 
                            " namesCount="  + namesCount);
                    throw new SExpException("name table overflow");
                }
            }
        }
        return symbol;
    }
    
    private final static String parentName(String name) {
        int dot;
        return (dot = name.lastIndexOf('.')) < 0 ? null : name.substring(
                0, dot);
    }
    
    public static Symbols loadResolver(String name) throws SExpException {
        try { 
            SExpression.logMessage("loading class: " + name);
            Class cls = Class.forName(name);
            SExpression.logMessage("loaded");
            // Needs an accessible no-argument constructor. A class that is not a Symbols subtype
            // raises ClassCastException, which is not caught here.
            return (Symbols) cls.newInstance();
        } catch (InstantiationException e) {
            throw new SExpException("Error instantiating class for builtin name: " + name);
        } catch (IllegalAccessException e) {
            throw new SExpException("Class does not conform FunctionObject interface: " + name);
        } catch (ClassNotFoundException e) {
            throw new SExpException("Reference to undefined name: " + name);
        }
    }
}
