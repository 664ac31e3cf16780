/*
 * Holds one scene command: an Odb3DCommand, the name of the object it acts on, and an ordered list
 * of name/value parameter pairs. Each of the three constructors throws NullArgumentException for a
 * null command, name, pair or pair component, so every stored pair has a non-null name and value.
 * The parameter list is read-only in every case, and getParameter searches it by name.
 */
package egr.eai.gf.sg;

import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

public final class Odb3DCmdRecord
{
    private final Odb3DCommand m_cmd;
    private final String m_objName;

    private final List<Pair<String, String>> m_params;



    public Odb3DCmdRecord(Odb3DCommand cmd, String objName) {

        if(cmd == null)
            throw new NullArgumentException("cmd");
        if(objName == null)
            throw new NullArgumentException("objName");

        m_cmd     = cmd;
        m_objName = objName;
        // Shared immutable empty list, so getParameter finds nothing and returns null.
        m_params  = Collections.emptyList();
    }

    public Odb3DCmdRecord(Odb3DCommand cmd, String objName, Pair<String, String> param)
    {
        if(cmd == null)
            throw new NullArgumentException("cmd");
        if(objName == null)
            throw new NullArgumentException("objName");
        if(param == null)
            throw new NullArgumentException("param");
        if(param.getFirst() == null)
            throw new NullArgumentException("param.first");
        if(param.getSecond() == null)
            throw new NullArgumentException("param.second");

        m_cmd     = cmd;
        m_objName = objName;
        // Single-element list that throws UnsupportedOperationException on add, remove and set.
        m_params  = Collections.singletonList(param);
    }

    public Odb3DCmdRecord
        (Odb3DCommand cmd, String objName, List<Pair<String, String>> params)
    {
        if(cmd == null)
            throw new NullArgumentException("cmd");
        if(objName == null)
            throw new NullArgumentException("objName");
        if(params == null)
            throw new NullArgumentException("params");

        // パラメータを検査しつつ配列へ複製し、読み取り専用リストとして公開する
        final Pair<?, ?>[] paramData = new Pair<?, ?>[params.size()];
        {
            int i = 0;
            // i only advances after a pair passes all checks, so a message such as
            // params[2].second names the exact failing element.
            for(Pair<String, String> param: params)
            {
                if(param == null)
                    throw new NullArgumentException("params[" + i + ']');
                if(param.getFirst() == null)
                    throw new NullArgumentException("params[" + i + "].first");
                if(param.getSecond() == null)
                    throw new NullArgumentException("params[" + i + "].second");
                paramData[i++] = param;
            }
        }

        m_cmd     = cmd;
        m_objName = objName;
        // Elements live in the private array, so later edits to the caller's list do not show
        // here. AbstractList supplies iteration and throws UnsupportedOperationException for add,
        // set and remove.
        m_params  = new AbstractList<Pair<String, String>>() {
            @SuppressWarnings("unchecked")
            @Override
            public Pair<String, String> get(int idx) {
                return (Pair<String,String>)paramData[idx];
            }

            @Override
            public int size() {
                return paramData.length;
            }
        };
    }


    public Odb3DCommand getCommand() {
        return m_cmd;
    }

    public String getObjectName() {
        return m_objName;
    }

    public List<Pair<String, String>> getParameters() {
        return m_params;
    }

    /**
     * Linear scan in list order. With duplicate names the first pair's value wins, and a missing
     * or null name yields null.
     */
    public String getParameter(String name)
    {
        for(Pair<String, String> param: m_params)
            if(param.getFirst().equals(name))
                return param.getSecond();
        return null;
    }
}
