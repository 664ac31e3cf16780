/*
 * Lists the HTTP request methods as flags, giving each a distinct bit and a one-member Flags set.
 * It also builds fixed Flags combinations of GET, HEAD, PUT, DELETE and OPTIONS. toString turns a
 * Flags mask back into a comma-separated list of names in a fixed order that does not follow
 * declaration order.
 */
package egr.eai.http;

import egr.generic.Algorithm;
import egr.generic.Flag;
import egr.generic.Flags;

/**
 * HTTP リクエストメソッドを表す列挙型。
 * 各メソッドの組み合わせを表す Flags 定数も定義する。
  */
public enum RequestMethod implements Flag<RequestMethod>
{
    OPTIONS,
    GET,
    HEAD,
    POST,
    PUT,
    DELETE,
    TRACE,
    CONNECT;


    /** GET と HEAD の集合を表す Flags 構造体 */
    public static final Flags<RequestMethod> GET_HEAD;
    /** GET、HEAD および OPTIONS の集合を表す Flags 構造体 */
    public static final Flags<RequestMethod> GET_HEAD_OPTIONS;
    public static final Flags<RequestMethod> GET_HEAD_DELETE;
    public static final Flags<RequestMethod> GET_HEAD_DELETE_OPTIONS;
    public static final Flags<RequestMethod> PUT_DELETE;
    public static final Flags<RequestMethod> PUT_DELETE_OPTIONS;
    public static final Flags<RequestMethod> GET_HEAD_PUT_DELETE;
    public static final Flags<RequestMethod> GET_HEAD_PUT_DELETE_OPTIONS;
    static {
        GET_HEAD         = new Flags<>(GET, HEAD);
        GET_HEAD_DELETE     = new Flags<>(GET, HEAD, DELETE);
        PUT_DELETE          = new Flags<>(PUT, DELETE);
        GET_HEAD_PUT_DELETE  = new Flags<>(GET, HEAD, PUT, DELETE);
        GET_HEAD_OPTIONS     = GET_HEAD.set(OPTIONS);
        GET_HEAD_DELETE_OPTIONS = GET_HEAD_DELETE.set(OPTIONS);
        PUT_DELETE_OPTIONS      = PUT_DELETE.set(OPTIONS);
        GET_HEAD_PUT_DELETE_OPTIONS = GET_HEAD_PUT_DELETE.set(OPTIONS);
    }


    private final int m_value;
    private final Flags<RequestMethod> m_flags;

    /**
     * The bit comes from the ordinal, so OPTIONS is 1, GET 2, HEAD 4 and CONNECT 128; reordering
     * or inserting constants shifts every later bit.
     */
    private RequestMethod() {
        m_value = 1 << ordinal();
        m_flags = new Flags<>(this);
    }

    @Override
    public int value() {
        return m_value;
    }

    @Override
    public Flags<RequestMethod> flags() {
        return m_flags;
    }



    private static final RequestMethod[] s_values = RequestMethod.values();

    /**
     * Sets the output order for toString, where OPTIONS comes after CONNECT even though its bit is
     * 1.
     */
    private static final RequestMethod[] s_rfc9110Values = {
        GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE
    };


    /** 含まれるメソッドの名前を RFC 9110 の順に ", " で連結した文字列を返す。 */
    public static String toString(Flags<RequestMethod> methods)
    {
        // methods must not be null. A zero mask returns an empty string.
        StringBuilder builder = null;
        int value = methods.value();
        if(value != 0) {
            for(RequestMethod method: s_rfc9110Values) {
                if((value & method.value()) != 0) {
                    // On the first match, a mask that passes gIsPowerOf2 returns that name at
                    // once; otherwise a builder starts and later names are joined with ", ". For
                    // example, mask 18 (GET 2 plus PUT 16) gives "GET, PUT".
                    String s = method.toString();
                    if(builder != null)
                        builder.append(", ");
                    else if(Algorithm.gIsPowerOf2(value))
                        return s;
                    else
                        builder = new StringBuilder();
                    builder.append(s);
                }
            }
        }
        return builder != null? builder.toString(): "";
    }
}
