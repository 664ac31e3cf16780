package egr.generic;

import egr.epr.Checksum;
import egr.epr.LanguageTag;

import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * 汎用関数を提供するクラス。<br>
 * すべてのメソッドは {@code static} であり、このクラスのインスタンスは生成されない。
 */
public final class Util
{
    private Util() {}

    /*__________________________________________________________________
     *               <<<  Unclassified Operations  >>>
     */

    /**
     * 大小比較可能なオブジェクトの最小値を返す。<br>
     * <p>
     * 二つのオブジェクト {@code obj1} と {@code obj2} の最小値を返す。<br>
     * 二つの値が等しい場合は、{@code obj1} を返す。</p>
     *
     * @param    <T> 大小比較可能なオブジェクトの型。
     *
     * @param    obj1 任意の大小比較可能オブジェクト。
     * @param    obj2 任意の大小比較可能オブジェクト。
     *
     * @return   {@code obj1} と {@code obj2} の最小値。
     *
     * @see      gMax
     */
    public static <T extends Comparable<? super T>>
    T gMin(T obj1, T obj2)
    {
        return ((obj1.compareTo(obj2) <= 0)? obj1: obj2);
    }

    /**
     * 大小比較可能なオブジェクトの最大値を返す。<br>
     * <p>
     * 二つのオブジェクト {@code obj1} と {@code obj2} の最大値を返す。<br>
     * 二つの値が等しい場合は、{@code obj1} を返す。</p>
     *
     * @param    <T> 大小比較可能なオブジェクトの型。
     *
     * @param   obj1 任意の大小比較可能なオブジェクト。
     * @param   obj2 任意の大小比較可能なオブジェクト。
     *
     * @return  {@code obj1} と {@code obj2} の最大値。
     *
     * @see     gMin
     */
    public static <T extends Comparable<? super T>>
    T gMax(T obj1, T obj2)
    {
        return ((obj1.compareTo(obj2) >= 0)? obj1: obj2);
    }

    /**
     * 参照型の配列インスタンスを作成して返す。<br>
     *
     * @param   <T>
     *  {@code elemType}に指定する型と一致しなければならない。
     *
     * @param   elemType
     *  参照型であること。
     * @param    length インスタンスが持つ要素の数。
     *
     * @throws  IllegalArgumentException
     *  {@code elemType} が参照型ではない場合。<br>
     * @throws  NegativeArraySizeException
     *  {@code length} が負の値の場合。
     * @throws  NullPointerException
     *  {@code elemType} が {@code null} である場合。
     *
     * @return  作成されたインスタンスへの参照。
     *
     * @see     java.lang.reflect.Array#newInstance
     */
    @SuppressWarnings("unchecked")
    public static <T>
    T[] gNewReferenceArrayInstance(Class<T> elemType, int length)
    {
        // void.class also counts as primitive. Without this check, Array.newInstance would build a
        // primitive array and the T[] cast would not hold.
        if (elemType.isPrimitive())
            throw new IllegalArgumentException
                ("elemType: not a reference type: " + elemType.getName());

        /* 各要素は暗黙的に null で初期化される */
        return (T[])Array.newInstance(elemType, length);
    }

    /**
     * 動的キャストを行う。<br>
     *
     * @param    <T> キャスト先の型。
     *
     * @param    type キャスト先のタグ（型）。
     * @param    obj  キャスト対象のオブジェクト。
     *
     * @return   キャストした結果のオブジェクト参照を返す。<br>
     *           キャストできない場合は {@code null} を返す。
     *
     * @see      Class#cast(Object)
     */
    public static <T>
    T gDynamicCast(Class<T> type, Object obj)
    {
        try {
            // A null obj casts to null, so null does not tell a null input from a failed cast.
            return type.cast(obj);
        }
        catch (ClassCastException cex) {
            return null;
        }
    }

    /**
     * 任意の入力関数 {@link Callable} を安全に呼び出す。<br>
     * <p>
     * 入力 {@code callable} の {@link Callable#call()} メソッドを
     * {@code try-catch} で囲んで呼び出す。<br>
     * {@code callable} が例外をスローした場合は、代わりに {@code fallback}
     * が返される。</p>
     *
     * @param   <T> 戻り値の型。
     *
     * @param   callable  {@link Callable#call()} を呼び出す対象オブジェクト。
     * @param   fallback  呼び出しに失敗した場合に返す値。
     *
     * @return  {@code callable} の呼び出しが成功した場合は、その結果。<br>
     *          {@code callable} が例外をスローした場合は、{@code fallback}
     *          。
     *
     * @see     Callable#call()
     */
    public static <T>
    T gTryOrElse(Callable<T> callable, T fallback)
    {
        try {
            // Every Throwable is caught, Errors included.
            return callable.call();
        }
        catch (Throwable ex) {
            return fallback;
        }
    }

    /**
     * コレクション ({@link Iterable}) の各要素に対して順に
     * 任意の入力関数 {@link GConsumer} を安全に呼び出す。<br>
     * <p>
     * {@code consumer} がスローした例外は捕捉され、{@code throwable} の
     * 抑止された例外として追加される。</p>
     *
     * @param   <T> コレクションの要素型。
     * @param   <X> {@code consumer} がスローし得る例外の型。
     *
     * @param   throwable 抑止された例外を追加する対象の例外。
     * @param   source    コレクション。
     * @param   consumer  コレクションの各要素に対して適用される関数。
     *
     * @throws  NullPointerException
     *          {@code source} が {@code null} の場合。
     *
     * @see     Throwable#addSuppressed
     */
    public static <T, X extends Exception>
    void gCatchAllForEach(Throwable throwable,
                          Iterable<T> source,
                          GConsumer<T, X> consumer)
    {
        gCatchAllForEach(throwable, source.iterator(), consumer);
    }

    /**
     * {@link Iterator} の残りの各要素に対して順に
     * 任意の入力関数 {@link GConsumer} を安全に呼び出す。<br>
     * <p>
     * {@link #gCatchAllForEach(Throwable, Iterable, GConsumer)
     * gCatchAllForEach(..., Iterable, ...)} に似ている。</p>
     *
     * @param   <T> コレクションの要素型。
     * @param   <X> {@code consumer} がスローし得る例外の型。
     *
     * @param   throwable 抑止された例外を追加する対象の例外。
     * @param   iterator  走査するイテレータ。
     * @param   consumer  各要素に対して適用される関数。
     *
     * @throws  NullPointerException
     *          {@code iterator} が {@code null} の場合。
     *
     * @see     #gCatchAllForEach(Throwable, Iterable, GConsumer)
     * @see     Throwable#addSuppressed
     */
    public static <T, X extends Exception>
    void gCatchAllForEach(Throwable throwable,
                          Iterator<T> iterator,
                          GConsumer<T, X> consumer)
    {
        // Only the consumer's exceptions are collected, and iteration goes on after each.
        // Exceptions from hasNext() or next() propagate.
        while (iterator.hasNext())
            gCatchAll(throwable, iterator.next(), consumer);
    }

    /**
     * 任意の入力関数 {@link GRunnable} を安全に呼び出す。<br>
     * <p>
     * {@code runnable} がスローした例外は捕捉され、{@code throwable} の
     * 抑止された例外として追加される。</p>
     *
     * @param   <X> {@code runnable} がスローし得る例外の型。
     *
     * @param   throwable 抑止された例外を追加する対象の例外。
     * @param   runnable  関数。
     *
     * @see     Throwable#addSuppressed
     */
    public static <X extends Exception>
    void gCatchAll(Throwable throwable, GRunnable<X> runnable)
    {
        try {
            runnable.run();
        }
        catch (Throwable ex) {
            // throwable must not be null. If the runnable throws throwable itself, addSuppressed
            // refuses self-suppression with IllegalArgumentException, and that escapes.
            throwable.addSuppressed(ex);
        }
    }

    /**
     * 任意の入力関数 {@link GConsumer} を安全に呼び出す。<br>
     * <p>
     * {@code consumer} がスローした例外は捕捉され、{@code throwable} の
     * 抑止された例外として追加される。</p>
     *
     * @param   <T> 要素の型。
     * @param   <X> {@code consumer} がスローし得る例外の型。
     *
     * @param   throwable 抑止された例外を追加する対象の例外。
     * @param   element   任意のオブジェクト。
     * @param   consumer  関数。
     *
     * @see     #gCatchAllForEach(Throwable, Iterable, GConsumer)
     * @see     Throwable#addSuppressed
     */
    public static <T, X extends Exception>
    void gCatchAll(Throwable throwable, T element, GConsumer<T, X> consumer)
    {
        try {
            consumer.accept(element);
        }
        catch (Throwable ex) {
            throwable.addSuppressed(ex);
        }
    }

    /**
     * 例外がチェック付き例外かどうかを調べる。<br>
     * <p>
     * {@link Exception} のインスタンスであり、かつ
     * {@code RuntimeException} のインスタンスではない場合にチェック
     * 付き例外として判断する。{@link Error} はチェック付き例外ではない。</p>
     *
     * @param   ex 対象の例外。
     *
     * @return  {@code ex} がチェック付き例外である場合は {@code true}。
     */
    public static boolean
    gIsCheckedException(Throwable ex)
    {
        return ((ex instanceof Exception) &&
                !(ex instanceof RuntimeException));
    }

    /**
     * 指定された {@code type} がチェック付き例外の種類（型）を表すか
     * どうかを調べる。
     * <p>
     * {@link Exception} のサブクラス型かつ {@code RuntimeException} の
     * サブクラス型ではない型である場合、チェック付き例外として判断する。
     * 例えば {@link Error} のサブクラス型はチェック付き例外ではない。</p>
     *
     * @param   type 例外の種類を表す型。
     *
     * @return  {@code type} がチェック付き例外の種類である場合は {@code true}。
     *
     * @see     #gIsCheckedException
     * @see     Class#isAssignableFrom
     */
    public static boolean
    gIsCheckedExceptionType(Class<?> type)
    {
        // Exception itself counts as checked. Throwable itself gives false, since it is not a
        // subtype of Exception.
        return (Exception.class.isAssignableFrom(type) &&
                !RuntimeException.class.isAssignableFrom(type));
    }

    /**
     * {@code MessageDigest} のインスタンスを新規に作成して返す。<br>
     * <p>
     * メッセージ・ダイジェストは {@code "MD5"} アルゴリズムによって作成される。</p>
     *
     * @return  新規に作成されたオブジェクト。
     */
    public static MessageDigest
    gNewMD5MessageDigest()
    {
        // MD5 が利用できないことは想定しないので AssertionError にする
        try {
            // A new instance per call, because a digest keeps state between updates.
            return MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * {@code int} 値でダイジェストを更新する。<br>
     * <p>
     * 値を zigzag 符号化し、下位から 7 ビットずつの可変長バイト（最大 5 バイト）
     * としてダイジェストを更新する。最後のバイトには最上位ビットが立てられる。</p>
     *
     * @param   md ダイジェストを更新する対象のインスタンス。
     * @param   value 任意の値。
     *
     * @see     java.security.MessageDigest#update(byte)
     */
    public static void
    gMDUpdate(MessageDigest md, int value)
    {
        // Zigzag maps signed values to unsigned so that small magnitudes of either sign stay
        // short: 0→0, -1→1, 1→2, -2→3. Integer.MIN_VALUE becomes all 32 bits set, which the loop
        // treats as unsigned.
        int val_ = ((value >= 0)? (value<<1): ((~value<<1) | 1));

        // At least one byte is always written, so 0 becomes the single byte 0x80.
        do {
            byte b = (byte)(val_ & 0x7f);
            // The unsigned shift is required. val_ can have its sign bit set after zigzag, and a
            // signed shift would never reach 0.
            val_ >>>= 7;

            // The high bit marks the last byte, not a continuation, so changing it changes every
            // digest built with this. Example: 300 zigzags to 600 and is written as 0x58, 0x84.
            if (val_ == 0)
                b |= 0x80;

            md.update(b);
        } while (val_ != 0);
    }

    /**
     * {@code long} 値でダイジェストを更新する。<br>
     * <p>
     * 値を zigzag 符号化し、下位から 7 ビットずつの可変長バイト（最大 10 バイト）
     * としてダイジェストを更新する。最後のバイトには最上位ビットが立てられる。</p>
     *
     * @param   md ダイジェストを更新する対象のインスタンス。
     * @param   value 任意の値。
     *
     * @see java.security.MessageDigest#update(byte)
     */
    public static void
    gMDUpdate(MessageDigest md, long value)
    {
        // Same encoding over 64 bits, at most 10 bytes. Any value in int range writes the same
        // bytes as the int overload, e.g. 300 gives 0x58, 0x84 from either.
        long val_ = ((value >= 0)? (value<<1): ((~value<<1) | 1));

        do {
            byte b = (byte)(val_ & 0x7f);
            val_ >>>= 7;

            if (val_ == 0)
                b |= 0x80;

            md.update(b);
        } while (val_ != 0);
    }

    /**
     * 引数として与えられた {@link UUID} が Nil UUID [ {@code 00000000-0000-0000-0000-000000000000} ] と等しいかどうかを調べる。
     *
     * @param   uuid 調べる {@link UUID}。
     *
     * @return  等しい場合は {@code true}。
     */
    public static boolean
    gIsNilUUID(UUID uuid)
    {
        // Zero exactly when all 128 bits are zero.
        return ((uuid.getMostSignificantBits() | uuid.getLeastSignificantBits()) == 0);
    }

    public final static UUID NIL_UUID = new UUID(0, 0);

    /**
     * 与えられた {@code UUID} インスタンスを同じ内容のバイト配列に変換する。
     *
     * @param   uuid 変換の対象となる {@code UUID} インスタンス。
     *          {@code null} の場合 {@code NullPointerException} となる。
     *
     * @return  変換されたバイト配列（ビッグエンディアン、16 バイト）。
     */
    public static byte[]
    gUUIDtoBytes(UUID uuid)
    {
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();

        byte[] buf = new byte[16];

        // Each half is written from its last byte backwards, so its most significant byte lands
        // first (big-endian).
        for (int i = 15; i >= 8; --i) {
            buf[i] = (byte)lsb;
            lsb >>>= 8;
        }

        for (int i = 7; i >= 0; --i) {
            buf[i] = (byte)msb;
            msb >>>= 8;
        }

        return buf;
    }

    /**
     * 名前ベースの UUID を、与えられた名前空間と名前を基に生成する。
     * <p>
     * この実装では、ハッシュ関数は MD5 が使われる。</p>
     *
     * @param   namespace UUID で表された名前空間。
     *          {@code null} の場合 {@code NullPointerException} となる。
     * @param   name UUID で表された名前。
     *          {@code null} の場合 {@code NullPointerException} となる。
     *
     * @return  名前空間と名前を元に生成された UUID。
     *
     * @see     #gUUIDfromName(UUID, byte[])
     */
    public static UUID
    gUUIDfromName(UUID namespace, UUID name)
    {
        return gUUIDfromName(namespace, gUUIDtoBytes(name));
    }

    /**
     * 名前ベースの UUID を、与えられた名前空間と名前を基に生成する。
     * <p>
     * この実装では、ハッシュ関数は MD5 が使われる。</p>
     *
     * @param   namespace UUID で表された名前空間。
     *          {@code null} の場合 {@code NullPointerException} となる。
     * @param   name バイト文字列で表された名前。
     *          {@code null} の場合 {@code NullPointerException} となる。
     *
     * @return  名前空間と名前を元に生成された UUID。
     *
     * @see     #gUUIDfromName(MessageDigest)
     */
    public static UUID
    gUUIDfromName(UUID namespace, byte[] name)
    {
        MessageDigest md = gNewMD5MessageDigest();

        long lval = 0;
        // Feeds the 16 namespace bytes in big-endian order without an intermediate array. At i = 0
        // and i = 8 a half is loaded; every other step shifts the next byte into the top position,
        // and each step hashes the top byte. The bytes equal gUUIDtoBytes(namespace).
        for (int i = 0; i < 16; ++i) {
            if (i == 0)
                lval = namespace.getMostSignificantBits();
            else if (i == 8)
                lval = namespace.getLeastSignificantBits();
            else
                lval <<= 8;

            md.update((byte)(lval >>> 56));
        }

        // Name bytes follow the namespace bytes; swapping the order gives a different UUID.
        md.update(name);

        return gUUIDfromName(md);
    }

    /**
     * 与えられた {@code MessageDigest} インスタンスのダイジェストから UUID を生成する。
     * <p>
     * ダイジェストが 16 バイトの場合はバージョン 3 の UUID としてビットを設定する。
     * それ以外の場合は {@link UUID#nameUUIDFromBytes} によってダイジェストから生成する。</p>
     *
     * @param   md 名前空間と名前で更新された {@code MessageDigest} インスタンス。
     *          {@code null} の場合 {@code NullPointerException} となる。
     *
     * @return  生成された UUID。
     */
    public static UUID
    gUUIDfromName(MessageDigest md)
    {
        // digest() also resets md, so the same instance then starts empty.
        return gUUIDfromDigest(md.digest());
    }

    public static UUID
    gUUIDfromName(Checksum checksum)
    {
        return gUUIDfromDigest(checksum.getValueBits());
    }

    private static UUID
    gUUIDfromDigest(byte[] digest)
    {
        // A digest that is not 16 bytes is hashed again by UUID.nameUUIDFromBytes, which uses MD5,
        // so other lengths still give a version 3 UUID.
        if (digest.length != 16)
            return UUID.nameUUIDFromBytes(digest);

        long hi = 0;
        long lo = 0;

        int ofs = 0;
        // hi and lo are copied into lvs as zero; the results are read back from lvs afterwards.
        long[] lvs = {hi, lo};
        for (int j = 0; j < lvs.length; ++j) {
            for (int i = 0; i < 8; ++i) {
                // & 0xFF stops a negative byte from sign-extending over the bits already shifted
                // in.
                lvs[j] = (lvs[j] << 8) | (digest[ofs + i] & 0xFF);
            }

            ofs += 8;
        }

        hi = lvs[0];
        lo = lvs[1];

        // Bits 12 to 15 of the high half hold the version, and the top two bits of the low half
        // hold the variant (binary 10). This is the same layout nameUUIDFromBytes produces, so
        // both branches give UUIDs of one kind.
        hi &= 0xFFFFFFFFFFFF0FFFL ;
        hi |= 0x0000000000003000L ;       /* version 3 (MD5) */
        lo &= 0x3FFFFFFFFFFFFFFFL ;
        lo |= 0x8000000000000000L ;       /* variant (RFC 4122) */

        return new UUID(hi, lo);
    }

    /*__________________________________________________________________
     *            <<<  Supports for new Utility Classes  >>>
     */

    /**
     * 与えられたコレクションが {@code null} または空の場合は
     * {@code true} を返す。<br>
     *
     * @param   collection コレクション
     *
     * @return  {@code collection} が {@code null} または空の場合は
     *          {@code true}。
     */
    public static boolean
    gIsNullOrEmpty(Collection<?> collection)
    {
        return (collection == null || collection.isEmpty());
    }

    /**
     * 入力 {@code list} が {@code null} の場合は空リストを、それ以外の場合は
     * {@code list} 自身を返す。<br>
     * リストの中身の要素は検査しない。
     *
     * @param   <T>  リストの要素型。
     *
     * @param   list 入力リスト。{@code null} は空リストとして解釈される。
     *
     * @return  入力 {@code list} が非{@code null} の場合は {@code list}、それ
     *          以外の場合は空リスト。
     */
    public static <T> List<T>
    gEnsureNonNull(List<T> list)
    {
        return ((list != null)? list: Immutable.<T>emptyList());
    }

    /**
     * null 対応の補助メソッド。<br>
     * 入力 {@code obj} が {@code null} である場合は代わりに {@code altObj}
     * を返す。<br>
     * デフォルト値を省略入力したいときなどに使える。
     *
     * @param   <T>   入力を処理するオブジェクトの型。
     *
     * @param   obj    処理対象のオブジェクト。
     * @param   altObj 代替対象のオブジェクト。{@code null} であってはならない。
     *
     * @return  入力の {@code obj} が {@code null} でない場合はそれを
     *          そのまま返す。<br>
     *          それ以外の場合は {@code altObj} を返す。
     */
    public static <T>
    T gEnsureNonNull(T obj, T altObj)
    {
        // Checked only with assertions enabled; otherwise a null altObj can be returned.
        assert (altObj != null);

        return ((obj != null)? obj: altObj);
    }

    /**
     * {@link #gEnsureNonNull(Object, Object)} のプリミティブ型対応バージョ
     * ン。<br>
     * 入力ボックス型オブジェクトが {@code null} だった場合、代わりに指定され
     * た {@code defVal} の値を返す。<br>
     *
     * @param   val ラップされたプリミティブ型。{@code null} を含む。
     * @param   defVal  デフォルト値。
     *
     * @return  {@code val} が {@code null} でない場合は、{@code val} の
     *          プリミティブ値。それ以外の場合は {@code defVal}。
     *
     * @see     #gEnsureNonNull(Object, Object)
     */
    public static byte
    gEnsureNonNull(Byte val, byte defVal) { return ((val != null)? val: defVal); }

    /** @see #gEnsureNonNull(Byte, byte) */
    public static short
    gEnsureNonNull(Short val, short defVal) { return ((val != null)? val: defVal); }

    /** @see #gEnsureNonNull(Byte, byte) */
    public static int
    gEnsureNonNull(Integer val, int defVal) { return ((val != null)? val: defVal); }

    /** @see #gEnsureNonNull(Byte, byte) */
    public static long
    gEnsureNonNull(Long val, long defVal) { return ((val != null)? val: defVal); }

    /** @see #gEnsureNonNull(Byte, byte) */
    public static float
    gEnsureNonNull(Float val, float defVal) { return ((val != null)? val: defVal); }

    /** @see #gEnsureNonNull(Byte, byte) */
    public static double
    gEnsureNonNull(Double val, double defVal) { return ((val != null)? val: defVal); }

    /** @see #gEnsureNonNull(Byte, byte) */
    public static boolean
    gEnsureNonNull(Boolean val, boolean defVal) { return ((val != null)? val: defVal); }

    /** @see #gEnsureNonNull(Byte, byte) */
    public static char
    gEnsureNonNull(Character val, char defVal) { return ((val != null)? val: defVal); }

    /**
     * 引数の非{@code null} チェックを行う補助メソッド。<br>
     * 入力 {@code obj} が {@code null} の場合は {@code
     * NullArgumentException} をスローする。
     *
     * @param   <T>  入力引数の型。
     *
     * @param   obj 任意の入力引数。{@code null} を許容しない。
     * @param   msg 例外インスタンス作成に使う説明メッセージ。
     *
     * @return  入力 {@code obj} 自身。
     *
     * @throws  NullArgumentException 入力 {@code obj} が {@code null} の場合。
     *
     * @see     egr.generic.NullArgumentException
     */
    public static <T> T
    gCheckNonNullArg(T obj, String msg)
    {
        if (obj == null) {
            throw new NullArgumentException(msg);
        }

        return obj;
    }

    /**
     * ボックス型の値から {@link OptionalInt} を作成する。
     * <p>
     * 入力ボックス型オブジェクトが {@code null} だった場合、代わりに空の
     * インスタンスを返す。</p>
     *
     * @param   val  Integer型の任意のインスタンス値。{@code null} を含む。
     *
     * @return  {@link OptionalInt} 型のオブジェクトへの参照。
     *
     * @see     #gOfNullable(Long)
     * @see     #gOfNullable(Double)
     */
    public static OptionalInt
    gOfNullable(Integer val)
    {
        return ((val != null)?
                OptionalInt.of(val): OptionalInt.empty());
    }

    /** @see #gOfNullable(Integer) */
    public static OptionalLong
    gOfNullable(Long val)
    {
        return ((val != null)?
                OptionalLong.of(val): OptionalLong.empty());
    }

    /** @see #gOfNullable(Integer) */
    public static OptionalDouble
    gOfNullable(Double val)
    {
        return ((val != null)?
                OptionalDouble.of(val): OptionalDouble.empty());
    }

    /**
     * 入力 {@code ref} が {@code null} である場合は {@code null} を、
     * それ以外の場合は {@code mapFunc} を適用した値を返す。
     *
     * @param   <T> 変換される型。
     * @param   <R> 変換後の結果の型。
     *
     * @param   ref  変換対象のインスタンス。{@code null} であり得る。
     * @param   mapFunc 変換する関数。
     *
     * @return  非{@code null} な入力の変換値、または {@code null}。
     */
    public static <T, R> R
    gMapNullable(T ref, Function<T, R> mapFunc)
    {
        // mapFunc may itself return null, so null does not show that ref was null.
        return ((ref != null)? mapFunc.apply(ref): null);
    }

    /**
     * 指定されたオブジェクトに対して {@code Object.wait()} を行う。
     * <p>
     * 入力 {@code timeout} が {@code null} である場合は無期限に待機する。<br>
     * {@code timeout} が 0 以下の期間である場合は待機せずに {@code false} を返す。</p>
     *
     * @param   lock {@code Object.wait()} を行う対象オブジェクト。
     * @param   timeout 待機する最大の期間。{@code null} を含む。
     *
     * @return  待機した場合は {@code true}。
     *
     * @throws  IllegalMonitorStateException
     *          現在のスレッドが {@code lock} のモニターを所有していない場合。
     * @throws  InterruptedException
     *          待機中に割り込まれた場合。
     */
    public static boolean
    gWait(Object lock, Duration timeout)
        throws IllegalMonitorStateException, InterruptedException
    {
        // Without a timeout there is no upper bound. Spurious wake-ups are not retried here, so
        // callers re-check their condition.
        if (timeout == null)
            lock.wait();
        else {
            // msec holds whole seconds from getSeconds(); nsec is the nanosecond part, 0 to
            // 999,999,999.
            long msec = timeout.getSeconds();
            int  nsec = timeout.getNano();
            // getNano() is never negative, so the OR is negative only for a negative duration and
            // zero only for a zero one. Both return false without touching the monitor. Example:
            // -0.5 s is -1 s plus 500,000,000 ns, and the OR has its sign bit set.
            if ((msec | nsec) <= 0)
                return false;

            /* ミリ秒への変換がオーバーフローする場合は最大値で打ち切る */
            long val = 0;
            int  nano = 0;

            // Below this limit the sum cannot overflow: 9,223,372,036,854,774 s is ...774,000 ms,
            // plus at most 999 ms, which is still under Long.MAX_VALUE.
            if (msec >= 9223372036854775L) { // Long.MAX_VALUE / 1000
                val = Long.MAX_VALUE;
            }
            else {
                // Example: 2.0015 s gives val = 2001 ms and nano = 500,000. nano stays below
                // 1,000,000, as Object.wait requires.
                val = ((msec * 1000) + (nsec / 1000000));
                nano = nsec % 1000000;
            }

            lock.wait(val, nano);
        }

        // true only says a wait took place. Notify, timeout and spurious wake-up are not told
        // apart.
        return true;
    }

    /**
     * {@code Thread.sleep()} の別表現。入力引数 {@code timeout} が 0 以下で
     * ある場合は何もしない。
     *
     * @param   timeout 任意の期間。
     *
     * @throws  InterruptedException 待機中に割り込まれた場合。
     */
    public static void
    gSleep(Duration timeout)
        throws InterruptedException
    {
        // A null timeout throws NullPointerException; unlike gWait, there is no unbounded form.
        long msec = timeout.getSeconds();
        int  nsec = timeout.getNano();

        // Same sign rule and conversion as gWait: a zero or negative duration returns at once.
        if ((msec | nsec) > 0) {
            long val = 0;
            int  nano = 0;

            if (msec >= 9223372036854775L) {
                val = Long.MAX_VALUE;
            }
            else {
                val = ((msec * 1000) + (nsec / 1000000));
                nano = nsec % 1000000;
            }

            Thread.sleep(val, nano);
        }
    }

    /**
     * 指定されたオブジェクトのみを要素とする変更不可の {@link ListIterator} を作成する。
     *
     * @param   obj 対象のインスタンス。{@code null} を含む。
     *
     * @return  新しく作成された {@link ListIterator} インスタンス。
     */
    public static <T> ListIterator<T>
    gNewSingletonIterator(T obj)
    {
        return new SingletonListIterator<T>(obj);
    }

    /**
     * 指定された配列の要素を走査する {@link Iterator} を作成する。
     *
     * @param <T>   配列要素の型。
     *
     * @param   array 配列。
     *
     * @return  作成されたイテレータ。
     *
     * @see     #gNewIterator(Object[], int, int)
     * @see     #gNewReverseIterator(Object[])
     * @see     #gNewIterable(Object[])
     * @see     #gNewIterable(Object[], int, int)
     * @see     #gNewReverseIterable(Object[])
     * @see     #gNewReverseIterable(Object[], int, int)
     */
    public static <T> Iterator<T>
    gNewIterator(T[] array)
    {
        return new ArrayIterator<T>(array);
    }

    /** @see #gNewIterator(Object[]) */
    public static <T> Iterator<T>
    gNewIterator(T[] array, int fromIndex, int toIndex)
        throws IndexOutOfBoundsException
    {
        // ArrayIterator does not check its range, so the bounds are checked here. fromIndex ==
        // toIndex gives an empty iterator.
        if (fromIndex < 0 || fromIndex > toIndex || toIndex > array.length)
            throw new IndexOutOfBoundsException();

        return new ArrayIterator<T>(array, fromIndex, toIndex);
    }

    /**
     * 指定されたリストを末尾から先頭へ向かって走査する
     * {@link Iterator} を作成する。
     *
     * @param   <T>   リスト要素およびイテレータ要素の型。
     *
     * @param   list 逆順走査対象のリスト。
     *
     * @throws  NullPointerException
     *          指定された入力 {@code list} が {@code null} である場合。
     *
     * @return  作成されたイテレータ。
     *
     * @see     #gNewReverseIterator(ListIterator)
     * @see     #gNewReverseIterator(Object[])
     */
    public static <T> Iterator<T>
    gNewReverseIterator(List<? extends T> list)
    {
        // listIterator(size()) starts past the last element. remove() on the result removes the
        // element just returned.
        return ((list.isEmpty())
                ? Collections.<T>emptyIterator()
                : ReverseListIterator.<T>newInstance(list));
    }

    /**
     * 指定された {@link ListIterator} を逆方向に走査する
     * {@link Iterator} を作成する。
     *
     * @param   <T>       要素の型。
     *
     * @param   iterator 現在走査している双方向イテレータ。
     *
     * @return  逆方向のイテレータ。
     *
     * @see     #gNewReverseIterator(List)
     * @see     #gNewReverseIterator(Object[])
     */
    public static <T> Iterator<T>
    gNewReverseIterator(ListIterator<? extends T> iterator)
    {
        return new ReverseListIterator<T>(iterator);
    }

    /**
     * 指定された配列の要素を末尾から先頭へ向かって走査する {@link Iterator} を作成する。
     *
     * @param   <T> 要素の型。
     *
     * @param   array 配列。
     *
     * @return  作成されたイテレータ。
     *
     * @see     #gNewReverseIterator(Object[], int, int)
     */
    public static <T> Iterator<T>
    gNewReverseIterator(T[] array)
    {
        return new ReverseArrayIterator<T>(array);
    }

    /** @see #gNewReverseIterator(Object[]) */
    public static <T> Iterator<T>
    gNewReverseIterator(T[] array, int fromIndex, int toIndex)
        throws IndexOutOfBoundsException
    {
        return new ReverseArrayIterator<T>(array, fromIndex, toIndex);
    }

    /**
     * 要素を持たない {@link Iterator} を返す。
     *
     * @param   <T> 要素の型。
     *
     * @return  空の {@code Iterator}。
     *
     * @deprecated {@link Collections#emptyIterator()} を使用すること。
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    public static <T> Iterator<T>
    gEmptyIterator()
    {
        return (Iterator<T>) EMPTY_ITERATOR;
    }

    public static <T> Iterable<T> gNewIterable(T obj)
    {
        // SimpleIterable returns the same iterator every time, so this is single-use; a second
        // for-each sees nothing.
        return new SimpleIterable<T>(new SingletonIterator<T>(obj));
    }

    public static <T> Iterable<T> gNewIterable(T[] array)
    {
        // Only the empty case is reusable; the others are single-use.
        switch (array.length) {
        case 0:  return Util.<T>gEmptyIterable();
        case 1:  return new SimpleIterable<T>(new SingletonIterator<T>(array[0]));
        default: return new SimpleIterable<T>(new ArrayIterator<T>(array));
        }
    }

    public static <T> Iterable<T> gNewIterable(T[] array, int fromIndex, int toIndex)
        throws IndexOutOfBoundsException
    {
        if (fromIndex < 0 || toIndex < fromIndex || toIndex > array.length)
            throw new IndexOutOfBoundsException();

        switch (toIndex - fromIndex) {
        case 0:  return Util.<T>gEmptyIterable();
        case 1:  return new SimpleIterable<T>(new SingletonIterator<T>(array[fromIndex]));
        default: return new SimpleIterable<T>(new ArrayIterator<T>(array, fromIndex, toIndex));
        }
    }

    public static <T> Iterable<T> gNewReverseIterable(List<? extends T> list)
    {
        return (list.isEmpty()
                ? Util.<T>gEmptyIterable()
                : new SimpleIterable<T>(ReverseListIterator.<T>newInstance(list)));
    }

    public static <T> Iterable<T> gNewReverseIterable(T[] array)
    {
        // Not special-cased when empty; still single-use.
        return new SimpleIterable<T>(Util.<T>gNewReverseIterator(array));
    }

    public static <T> Iterable<T> gNewReverseIterable(T[] array, int fromIndex, int toIndex)
        throws IndexOutOfBoundsException
    {
        return new SimpleIterable<T>(Util.<T>gNewReverseIterator(array, fromIndex, toIndex));
    }

    @SuppressWarnings("unchecked")
    public static <T> Iterable<T> gEmptyIterable()
    {
        return (Iterable<T>) EMPTY_ITERABLE;
    }

    /**
     * ISO 4217 の通貨コードに対応する {@link Currency} インスタンスを返す。<br>
     * <p>
     * 擬似通貨（{@link Currency#getDefaultFractionDigits()} が負の値を返す通貨）
     * は受け付けない。</p>
     *
     * @param   code ISO 4217 で定義されたコード。
     *
     * @throws  IllegalArgumentException
     *          入力文字列が ISO 4217 のコードとして不正である場合、または擬似通貨の場合。
     * @throws  NullPointerException
     *          入力文字列が {@code null} である場合。
     *
     * @return  対応するインスタンスへの参照。
     */
    public static Currency
    gGetCurrencyInstance(String code)
        throws IllegalArgumentException
    {
        Currency curr = Currency.getInstance(code);
        // Pseudo-currencies report a negative digit count. Unknown codes already throw
        // IllegalArgumentException from getInstance.
        if (curr.getDefaultFractionDigits() < 0)
            throw new IllegalArgumentException("pseudo-currency not allowed");

        return curr;
    }

    /**
     * 与えられた {@code CharacterIterator} の現在位置から IPv4 アドレスを読み飛ばす。<br>
     * <p>
     * 各オクテットは 0 から 255 までの 10 進数であること。
     * 0 で始まるオクテットはその 1 桁のみとして扱う。</p>
     *
     * @param   it IPv4 アドレスの先頭に位置する {@link CharacterIterator} インスタンス。
     *
     * @throws  ParseException IPv4 アドレスとして不正な形式の場合。
     *
     * @return  IPv4 アドレスの直後の文字。
     *
     * @see     #gSkipIPv6Address
     * @see     #gSkipIPv4AddressOrHostname
     */
    public static char
    gSkipIPv4Address(CharacterIterator it)
        throws ParseException
    {
        // The iterator must sit on the first digit. On return it sits on the character after the
        // address, which is also returned (DONE at end of text).
        char c = it.current();
        for (int i=0; ; ++i) {
            if (!CType.isAsciiDigit(c))
                throw gNewParseException(it, "digit expected");

            int b = c - '0';
            c = it.next();

            // An octet starting with 0 ends after that digit. "01" fails on the '1' with "'.'
            // expected", or with the letter/digit error in the last octet.
            if (b != 0) {
                while (CType.isAsciiDigit(c)) {
                    b = b*10 + (c - '0');
                    // Checked per digit so a long digit run cannot overflow b. The reported index
                    // is that of the digit that crossed 255.
                    if (b > 255) {
                        throw new OutOfRangeException("value greater than 255", it.getIndex());
                    }
                    c = it.next();
                }
            }

            if (i == 3) {
                // Text such as a.b.c.d.e or a.b.c.dx is rejected, not accepted as an address
                // followed by more.
                if (Character.isLetterOrDigit(c) || c == '.')
                    throw gNewParseException(it, "letter, digit and '.' not allowed here");

                return c;
            }

            if (c != '.') {
                throw gNewParseException(it, "'.' expected");
            }

            c = it.next();
        }
    }

    /**
     * 与えられた {@code CharacterIterator} の現在位置から IPv6 アドレスを読み飛ばす。
     * <p>
     * 二重コロンによる省略と、末尾を IPv4 形式で記述したアドレスにも対応する。</p>
     *
     * @param   it IPv6 アドレスの先頭に位置する {@link CharacterIterator} インスタンス。
     *
     * @throws  ParseException IPv6 アドレスとして不正な形式の場合。
     *
     * @return  IPv6 アドレスの直後の文字。
     *
     * @see     #gSkipIPv4Address
     * @see     #gSkipIPv4AddressOrHostname
     */
    public static char
    gSkipIPv6Address(CharacterIterator it)
        throws ParseException
    {
        /* 次に受け付けられる要素を表すビット */
        final int A_F       = 1 << 0;   // アドレスフィールド
        final int SINGLE_CD = 1 << 1;   // 単一コロン
        final int DOUBLE_CD = 1 << 2;   // 二重コロン
        final int END       = 1 << 3;   // アドレスの終端

        // Parsing starts by expecting either a first field or a leading "::". A lone leading ':'
        // fails on the next character, because SINGLE_CD is not allowed at the start.
        int state = (A_F | DOUBLE_CD);
        // numHextets counts 16-bit groups. "::" counts as one group because it stands for at least
        // one zero group, and an IPv4 tail counts as two, so a complete address always reaches
        // exactly 8.
        int numHextets = 0;
        boolean hasDoubleColon = false;

        char c = it.current();
        for (;;) {
            if (c == ':') {
                // Every break leaves the loop with state still describing what was expected, and
                // the switch below turns that into the error message.
                if ((state & (SINGLE_CD | DOUBLE_CD)) == 0)
                    break;

                // The first colon is consumed before ':' and '::' are told apart, so a colon error
                // is reported at the character after it.
                c = it.next();

                if (c == ':') {
                    if ((state & DOUBLE_CD) == 0)
                        break;

                    hasDoubleColon = true;

                    ++numHextets;
                    // Once "::" is seen, DOUBLE_CD is never offered again, so a second "::" always
                    // fails. Example: "1:2:3:4:5:6:7::" reaches 8 here and may only end; a leading
                    // "::" reaches 1 and may take a field or end.
                    state = (numHextets == 8)? END: (A_F | END);
                    c = it.next();
                    continue;
                }

                if ((state & SINGLE_CD) == 0)
                    break;

                // A single colon must be followed by a field; "1:" followed by anything else fails
                // with "IPv6 address field expected".
                state = A_F;
                continue;
            }

            if (CType.isAsciiXDigit(c)) {
                if ((state & A_F) == 0)
                    break;

                // At most four hex digits are consumed. A fifth is left in place and fails on the
                // next pass, because a field is never allowed straight after a field.
                int seqlen = 1;

                // Position of the field's first digit, kept so the field can be re-read in decimal
                // if it turns out to start an IPv4 tail.
                int idx = it.getIndex();
                c = it.next();
                while (seqlen < 4 && CType.isAsciiXDigit(c)) {
                    ++seqlen;
                    c = it.next();
                }

                // A '.' right after a field means that field was the first IPv4 octet. This is
                // accepted only where two groups are still free: after exactly six groups, or
                // after fewer when "::" can take up the rest. Example: in "::ffff:" followed by a
                // dotted quad, the count is 2 when '.' is seen.
                if (c == '.' &&
                    (numHextets == 6 ||
                     (numHextets < 6 && hasDoubleColon)))
                {
                    /* 末尾の IPv4 形式として読み直す */
                    it.setIndex(idx);

                    // The quad is checked by the IPv4 rules, and c is left on the character after
                    // it.
                    c = gSkipIPv4Address(it);

                    state = END;
                    // The IPv4 tail fills the last two groups, so only the end may follow.
                    numHextets = 8;
                    continue;
                }

                ++numHextets;

                // Without "::" the address may not end before eight groups, so END is offered only
                // after "::" has been seen, and from then on DOUBLE_CD is not.
                state = ((numHextets == 8)? END:
                         (SINGLE_CD | ((hasDoubleColon)? END: DOUBLE_CD)));
                continue;
            }

            if ((state & END) == 0)
                break;

            // The address must be followed by a character that cannot continue it. A trailing
            // letter, digit, ':' or '.' is an error rather than a silent stop. At the end of text,
            // CharacterIterator.DONE is returned.
            if (!Character.isLetterOrDigit(c) && c != ':' && c != '.')
                return c;

            break;
        }

        String descr;
        // Only these six combinations of state are produced above, so the default branch is never
        // reached.
        switch (state) {
        case (A_F):
            descr = "IPv6 address field";
            break;

        case (A_F | DOUBLE_CD):
            descr = "IPv6 address field or double colon";
            break;

        case (SINGLE_CD | DOUBLE_CD):
            descr = "single or double colon";
            break;

        case END:
            descr = "end of IPv6 address";
            break;

        case (A_F | END):
            descr = "IPv6 address field or end of address";
            break;

        case (SINGLE_CD | END):
            descr = "single colon or end of IPv6 address";
            break;

        default:
            throw new AssertionError();      // shall not reach this
        }

        throw gNewParseException(it, "%s expected", descr);
    }

    /**
     * 与えられた {@code CharacterIterator} の現在位置から IPv4 アドレスまたはホスト名を読み飛ばす。
     * <p>
     * '.' で区切られた各ラベルは次の条件を満たすこと。
     * <ul>
     * <li> ラベルは英字または数字で始まる。</li>
     * <li> ラベルは英字、数字または '-' のみを含む。</li>
     * <li> ラベルは '-' で終わらない。</li>
     * </ul>
     * </p>
     *
     * @param   it ホスト名の先頭に位置する {@link CharacterIterator} インスタンス。
     *
     * @return  ホスト名の直後の文字。
     *
     * @throws  ParseException
     *             <ul><li> ラベルが "[A-Za-z0-9]" 以外の文字で始まる場合</li>
     *             <li> ラベルが "-" の文字で終わる場合</li>
     *             </ul>
     *
     * @see     #gSkipIPv4Address
     * @see     #gSkipIPv6Address
     */
    public static char
    gSkipIPv4AddressOrHostname(CharacterIterator it)
        throws ParseException
    {
        // Each pass reads one label. Labels may not be empty, so a leading dot, two dots in a row
        // or a trailing dot fail the start check. No length limit is applied.
        for (char c = it.current();; c = it.next()) {
            if (!CType.isAsciiAlNum(c))
                throw gNewParseException(it, "hostname label must start with [A-Za-z0-9]");

            char last = c;
            // All-digit labels pass, so dotted decimal is accepted here too, without the 0 to 255
            // check.
            for (c = it.next(); CType.isAsciiAlNum(c) || (c == '-'); c = it.next())
                last = c;

            // The reported position is the character after the label, not the '-'.
            if (last == '-')
                throw gNewParseException(it, "'-' not allowed at end of hostname label");
            if (c != '.')
                return c;
        }
    }

    /**
     * 位置付きの {@link ParseException} を作成する。<br>
     * <p>
     * エラー位置には {@code it} の現在位置を使う。{@code it} が {@code null}
     * の場合は -1 となる。</p>
     *
     * @param   it イテレータ。
     * @param   msg エラーメッセージ。
     *
     * @see     ParseException#ParseException
     */
    public static ParseException
    gNewParseException(CharacterIterator it, String msg)
    {
        // Without args, msg is used verbatim, so a '%' in it needs no escaping.
        return new ParseException(msg, ((it != null)? it.getIndex(): -1));
    }

    /**
     * 書式付きの位置付き {@link ParseException} を作成する。<br>
     * <p>
     * {@code args} が空でない場合は {@code msg} を書式として整形する。
     * 書式が不正な場合は {@code msg} をそのまま使う。</p>
     *
     * @param   it イテレータ。
     * @param   msg エラーメッセージまたはその書式。
     * @param   args 書式の引数。
     *
     * @see     ParseException#ParseException
     * @see     Util#gNewParseException(CharacterIterator, String)
     * @see     String#format(String, Object...)
     */
    public static ParseException
    gNewParseException(CharacterIterator it, String msg, Object... args)
    {
        if (args != null && args.length != 0) {
            try {
                // Locale.ROOT keeps the message independent of the default locale. A bad format
                // keeps the raw msg rather than losing the error.
                msg = String.format(Locale.ROOT, msg, args);
            }
            catch (IllegalFormatException ignored) { }
        }

        return new ParseException(msg, ((it != null)? it.getIndex(): -1));
    }

    /**
     * 書式付きのメッセージを持つ {@link IllegalArgumentException} を作成する。<br>
     * <p>
     * 書式が不正な場合は {@code msg} をそのまま使う。</p>
     *
     * @see     IllegalArgumentException#IllegalArgumentException(String)
     * @see     String#format(String, Object...)
     */
    public static IllegalArgumentException
    gNewIllegalArgumentException(String msg, Object... args)
    {
        if (args != null && args.length != 0) {
            try {
                msg = String.format(Locale.ROOT, msg, args);
            }
            catch (IllegalFormatException ignored) { }
        }

        return new IllegalArgumentException(msg);
    }

    /*__________________________________________________________________
     *            <<<  ISO 639 Conversion  >>>
     *
     * - 2-letter code (ISO 639-1) しか受け付けないAPIに対応するための変換
     */

    /**
     * 言語タグの言語サブタグが 2 文字の場合はそれを、それ以外の場合は空文字列を返す。
     */
    public static String
    gToISO2Language(LanguageTag tag)
    {
        String language = tag.getLanguageSubtag();
        return (language.length() == 2)? language: "";
    }

    /**
     * 言語タグのリストを 2 文字の言語コードのリストに変換する。<br>
     *
     * @see     #gToISO2LanguageList(List, boolean)
     */
    public static LanguageList
    gToISO2LanguageList(List<LanguageTag> tags)
    {
        return gToISO2LanguageList(tags, false);
    }

    /**
     * 言語タグのリストを 2 文字の言語コードのリストに変換する。<br>
     * <p>
     * 言語サブタグが 2 文字でないタグは除かれ、その場合は undetermined
     * として扱われる。重複する言語コードは最初のもののみ残す。</p>
     */
    public static LanguageList
    gToISO2LanguageList(List<LanguageTag> tags, boolean undetermined)
    {
        switch (tags.size()) {
        case 0:
            return ((undetermined)? LanguageList.DEFAULT: LanguageList.EMPTY);

        case 1: {
                String lang = tags.get(0).getLanguageSubtag();
                // For one tag that is not two letters, the flag passed in is ignored and the
                // default list is returned.
                return ((lang.length() != 2)?
                        (LanguageList.DEFAULT):
                        (new LanguageList(lang, undetermined)));
                    }

        default: {
                String[] lst = new String[tags.size()];
                int numEffective = 0;

                // Scratch hash set sized by gHashTableSize, so every new code finds a free slot.
                String[] index = new String[gHashTableSize(tags.size())];
                // loop through tag list
                for (LanguageTag tag : tags) {
                    String lang = tag.getLanguageSubtag();
                    if (lang.length() != 2) {
                        // A tag with no two-letter code marks the list undetermined instead of
                        // failing.
                        undetermined = true;
                        continue;
                    }
                    /* エントリの重複をチェック */
                    int n = gHashLookup(index, lang);
                    if (n < 0) {
                        // The first occurrence wins and keeps its place. Example: codes a, b, a
                        // give a, b.
                        index[~n] = lang;
                        lst[numEffective++] = lang;
                    }
                }

                return new LanguageList(Immutable.<String>wrap(lst, numEffective), undetermined);
            }
        }
    }

    /**
     * 言語コードのリストを言語タグのリストに変換する。<br>
     * <p>
     * 言語タグとして解釈できない要素は除かれる。そのような要素があり、
     * かつ undetermined の言語タグが含まれない場合は、末尾に
     * {@link LanguageTag#UNDETERMINED} を追加する。</p>
     *
     * @param   list 言語コードのリスト。
     *
     * @return  言語タグのリスト。
     *
     * @see     #gToISO2LanguageList
     */
    public static List<LanguageTag>
    gToLanguageTagList(LanguageList list)
    {
        int size = list.size();

        List<LanguageTag> emittedTags;
        switch (size) {
        case 0:
            emittedTags = Immutable.<LanguageTag>emptyList();
            break;

        // If the single element cannot be parsed, control falls through to the general case, which
        // then emits just LanguageTag.UNDETERMINED.
        case 1: {
                try {
                    LanguageTag tag = LanguageTag.getInstance(list.get(0));
                    emittedTags = Immutable.<LanguageTag>singletonList(tag);
                    break;
                }
                catch (IllegalArgumentException ignored) {
                    // 一般の処理へフォールスルーする
                }
            }

        default: {
                LanguageTag[] temp = new LanguageTag[size];
                // Three states: null when every element parsed and none was undetermined; false
                // once any undetermined tag is seen, and it stays false; true when something
                // failed and no undetermined tag has appeared.
                Boolean undetermined = null;

                int n = 0;
                // Duplicates are kept here, unlike in gToISO2LanguageList.
                for (String in : list) {
                    try {
                        LanguageTag lt = LanguageTag.getInstance(in);
                        if (lt.isUndetermined()) {
                            undetermined = false;
                        }
                        temp[n++] = lt;
                    }
                    catch (IllegalArgumentException iex) {
                        if (undetermined == null) {
                            undetermined = true;
                        }
                    }
                }

                /* 解釈できない要素があり、undetermined のタグがない場合は追加する */
                if (undetermined != null && undetermined) {
                    // There is room for this, because true means at least one element failed,
                    // leaving n below size. Example: two parsable codes and one failure give the
                    // two tags followed by UNDETERMINED.
                    temp[n++] = LanguageTag.UNDETERMINED;
                }

                emittedTags = Immutable.<LanguageTag>wrap(temp, n);
            }
        }

        return emittedTags;
    }

    /**
     * 空の {@link SortedSet} を返す。<br>
     *
     * @param   <T> 集合の要素の型。
     *
     * @return  空の {@code SortedSet}。
     *
     * @see     Collections#emptySortedSet()
     */
    @Deprecated
    public static <T>
    SortedSet<T> gEmptySortedSet()
    {
        return Collections.<T>emptySortedSet();
    }

    /**
     * 空の {@link SortedMap} を返す。<br>
     *
     * @see     Collections#emptySortedMap()
     */
    @Deprecated
    public static <K, V>
    SortedMap<K, V> gEmptySortedMap()
    {
        return Collections.<K, V>emptySortedMap();
    }

    /**
     * 指定された {@link SortedSet} に対する変更不可のビューを作成する。<br>
     *
     * @see     Collections#unmodifiableSortedSet
     */
    @Deprecated
    public static <T>
    SortedSet<T> gUnmodifiableSortedSet(SortedSet<T> srcSet)
    {
        return Collections.<T>unmodifiableSortedSet(srcSet);
    }

    /**
     * 指定された {@link SortedMap} に対する変更不可のビューを作成する。<br>
     *
     * @see     Collections#unmodifiableSortedMap
     */
    @Deprecated
    public static <K, V>
    SortedMap<K, V> gUnmodifiableSortedMap(SortedMap<K, V> srcMap)
    {
        return Collections.<K, V>unmodifiableSortedMap(srcMap);
    }

    /**
     * ただ 1 個の指定された要素を含む変更不可の {@link SortedSet} を作成する。<br>
     * <p>要素は自然順序付けで比較される。</p>
     *
     * @param   <T>  集合の要素の型。
     *
     * @param   obj 唯一の要素。{@link Comparable} を実装していること。
     *
     * @return  新しく作成された {@code SortedSet} への参照。
     *
     * @see     Util#gSingletonSortedSet(Object, Comparator)
     */
    @SuppressWarnings("unchecked")
    public static <T> SortedSet<T>
    gSingletonSortedSet(final T obj)
    {
        ((Comparable<T>)obj).compareTo(obj);
        // obj was compared with itself just above, so a null or non-Comparable element throws
        // before the set exists. The result of that comparison is unused.
        return new SingletonSortedSet<T>(obj, null);
    }

    /** @see #gSingletonSortedSet(Object) */
    public static <T> SortedSet<T>
    gSingletonSortedSet(final T obj, final Comparator<? super T> cmptr)
    {
        // Comparing obj with itself lets the comparator reject it now, not on first lookup. cmptr
        // must not be null here, though the one-argument form stores null.
        cmptr.compare(obj, obj);
        return new SingletonSortedSet<T>(obj, cmptr);
    }

    /**
     * ただ 1 組の指定されたキーと値を含む変更不可の {@link SortedMap} を作成する。<br>
     * <p>キーは自然順序付けで比較される。ほかは {@link
     * #gSingletonSortedSet(Object) gSingletonSortedSet(Object)} を参照。</p>
     *
     * @param   <K>  キーの型。
     * @param   <V>  値の型。
     *
     * @param   key 唯一のキー。{@link Comparable} を実装していること。
     * @param   val 唯一の値。
     *
     * @return  新しく作成された {@code SortedMap} への参照。
     */
    @SuppressWarnings("unchecked")
    public static <K, V> SortedMap<K, V>
    gSingletonSortedMap(final K key, final V val)
    {
        ((Comparable<K>)key).compareTo(key);
        // As in gSingletonSortedSet, key was compared with itself just above so a bad key fails
        // now.
        return new SingletonSortedMap<K, V>(key, val, null);
    }

    /** @see #gSingletonSortedMap(Object, Object) */
    public static <K, V> SortedMap<K, V>
    gSingletonSortedMap(final K key, final V val, final Comparator<? super K> cmptr)
    {
        cmptr.compare(key, key);
        return new SingletonSortedMap<K, V>(key, val, cmptr);
    }

    /** @see #gSingletonSortedMap(Object, Object) */
    public static <K, V> SortedMap<K, V>
    gSingletonSortedMap(final Map.Entry<K, V> entry)
    {
        // The key is ordered naturally and must be Comparable.
        return gSingletonSortedMap(entry.getKey(), entry.getValue());
    }

    /*__________________________________________________________________
     *    <<<  Supports for Container Data Implementations  >>>
     *
     * オープンアドレス法（二次探索）によるハッシュテーブルの補助メソッド群。
     * テーブルの長さは 2 の累乗であること。
     */

    /**
     * 指定された要素数を格納するハッシュテーブルの長さを求める。<br>
     * <p>
     * 結果は 2 の累乗であり、要素数の 1.5 倍より大きい。</p>
     *
     * @param   nelem 要素数。
     *
     * @throws  IllegalArgumentException
     *          {@code nelem} が負の値の場合、または大きすぎる場合。
     *
     * @return  ハッシュテーブルの長さ。
     */
    public static int
    gHashTableSize(int nelem)
    {
        // Zero elements still get a table of length 1, so the mask arithmetic always has a power
        // of two.
        if (nelem <= 0) {
            if (nelem < 0)
                throw new IllegalArgumentException("nelem: must be non-negative");

            return 1;
        }

        // The cap keeps nelem + nelem/2 and the doubled size within int; the largest size returned
        // is 2^30.
        if (nelem > 715827882) // Integer.MAX_VALUE / 3
            throw new IllegalArgumentException("nelem: too many elements for hash table");

        int size = Algorithm.gRoundUpToPowerOf2(nelem);
        // Keeping the load below two thirds guarantees empty slots, which is what ends the probe
        // loops. Example: if 6 rounds up to 8, then 8 ≤ 9 and the size becomes 16; 5 keeps 8.
        if (size <= nelem + (nelem >>> 1))
            size <<= 1;

        return size;
    }

    /**
     * ハッシュテーブルからキーと等しい要素を探す。<br>
     *
     * @param   table ハッシュテーブル。
     * @param   key   検索するキー。{@code null} であってはならない。
     *
     * @return  見つかった場合はその添字。見つからない場合は挿入位置の添字の
     *          ビット反転（負の値）。
     */
    public static <T> int
    gHashLookup(T[] table, T key)
    {
        assert Algorithm.gIsPowerOf2(table.length);

        // The table length must be a power of two. The mask replaces a modulo, and triangular
        // probing (offsets 1, 3, 6, 10, ... from the start) then visits every slot, so the loop
        // ends once any slot is null.
        int mask = table.length - 1;
        int step = 0;
        // & mask also brings negative hash codes into range. A null key throws
        // NullPointerException here.
        int idx = key.hashCode() & mask;
        for (;;) {
            T entry = table[idx];
            // The free slot is returned complemented, so "not found" is always negative: ~5 is -6,
            // and the caller stores at ~result.
            if (entry == null)
                return ~idx;

            if (entry.equals(key))
                return idx;

            idx = (idx + ++step) & mask;
        }
    }

    /**
     * ハッシュテーブルから {@code matcher} がキーに一致すると判定する要素を探す。<br>
     *
     * @see     #gHashLookup(Object[], Object)
     */
    public static <K, V> int
    gHashLookup(V[] table, K key, BiPredicate<V, K> matcher)
    {
        assert Algorithm.gIsPowerOf2(table.length);

        // matcher may only accept entries stored under key.hashCode(); any other entry lies on a
        // different probe path.
        int mask = table.length - 1;
        int step = 0;
        int idx = key.hashCode() & mask;
        for (;;) {
            V entry = table[idx];
            if (entry == null)
                return ~idx;

            if (matcher.test(entry, key))
                return idx;

            idx = (idx + ++step) & mask;
        }
    }

    /**
     * 要素配列への添字を格納したハッシュインデックスから、キーと等しい要素を探す。<br>
     * <p>
     * インデックスの空きは負の値で表される。</p>
     *
     * @return  見つかった場合はインデックスの添字。見つからない場合は挿入位置の
     *          添字のビット反転（負の値）。
     *
     * @see     #gMakeHashIndex(Object[], Function, BiPredicate)
     */
    public static <T> int
    gHashLookup(short[] index, T key, T[] elems)
    {
        assert Algorithm.gIsPowerOf2(index.length);

        // Slots hold positions in elems, and any negative slot is empty. Positions must fit in a
        // short.
        int mask = index.length - 1;
        int step = 0;
        int idx = key.hashCode() & mask;
        for (;;) {
            short s = index[idx];
            if (s < 0)
                return ~idx;

            if (elems[s].equals(key))
                return idx;

            idx = (idx + ++step) & mask;
        }
    }

    /** @see #gHashLookup(short[], Object, Object[]) */
    public static <K, V> int
    gHashLookup(short[] index, K key, V[] elems, BiPredicate<V, K> matcher)
    {
        assert Algorithm.gIsPowerOf2(index.length);

        int mask = index.length - 1;
        int step = 0;
        int idx = key.hashCode() & mask;
        for (;;) {
            short s = index[idx];
            if (s < 0)
                return ~idx;

            if (matcher.test(elems[s], key))
                return idx;

            idx = (idx + ++step) & mask;
        }
    }

    /**
     * 要素配列に対するハッシュインデックスを作成する。<br>
     * <p>
     * {@code null} の要素はインデックスに含まれない。</p>
     *
     * @param   elems   要素配列。
     * @param   keyFunc 要素からキーを取り出す関数。
     * @param   matcher 要素がキーに一致するかを判定する関数。
     *
     * @return  作成されたインデックス。
     */
    public static <K, V> short[]
    gMakeHashIndex(V[] elems, Function<V, K> keyFunc, BiPredicate<V, K> matcher)
    {
        short[] index = new short[gHashTableSize(elems.length)];
        // -1 marks an empty slot, since the default 0 would read as a reference to elems[0].
        Arrays.fill(index, (short)-1);

        int length = elems.length;
        for (int i = 0; i < length; ++i) {
            V elem = elems[i];
            if (elem != null)
                index[~gHashLookup(index, keyFunc.apply(elem), elems, matcher)] = (short)i;
        }

        return index;
    }

    /**
     * エントリのハッシュテーブルからキーが等しいエントリを探す。<br>
     * <p>
     * キーには {@code null} を使うことができる。</p>
     *
     * @see     #gHashLookup(Object[], Object)
     */
    public static <K> int
    gHashLookup(Map.Entry<K, ?>[] entries, Object key)
    {
        assert Algorithm.gIsPowerOf2(entries.length);

        int mask = entries.length - 1;
        int step = 0;

        // A null key always probes from slot 0, so a null-keyed entry has to be placed at the slot
        // returned here.
        if (key == null) {
            int idx = 0;
            for (;;) {
                Map.Entry<K, ?> entry = entries[idx];
                if (entry == null)
                    return ~idx;

                if (entry.getKey() == null)
                    return idx;

                idx = (idx + ++step) & mask;
            }
        }

        int idx = key.hashCode() & mask;
        for (;;) {
            Map.Entry<K, ?> entry = entries[idx];
            if (entry == null)
                return ~idx;

            // key's own equals decides, not that of the stored key.
            if (key.equals(entry.getKey()))
                return idx;

            idx = (idx + ++step) & mask;
        }
    }

/*__________________________________________________________________
 *                    <<<  Empty Entries  >>>
 */

    private static final Iterator<?> EMPTY_ITERATOR = new EmptyIterator<Object>();

    private static final class EmptyIterator<T> implements Iterator<T> {
        public boolean hasNext() { return false; }
        public T next() throws NoSuchElementException { throw new NoSuchElementException(); }
        public void remove() { throw new UnsupportedOperationException(); }
    }

    /*__________________________________________________________________
     *                   <<<  Private  >>>
     */

    private static final class ReverseListIterator<T> implements Iterator<T> {
        /**
         * Walks a ListIterator backwards; hasNext and next map onto hasPrevious and previous.
         */
        private final ListIterator<? extends T> m_listIter;

        ReverseListIterator(ListIterator<? extends T> listIter)
        {
            m_listIter = listIter;
        }

        static <T> ReverseListIterator<T>
        newInstance(List<? extends T> list)
        {
            return new ReverseListIterator<T>(list.listIterator(list.size()));
        }

        public boolean hasNext() { return m_listIter.hasPrevious(); }
        public T next() { return m_listIter.previous(); }
        public void remove() { m_listIter.remove(); }
    }

    private static final class ReverseArrayIterator<T> implements Iterator<T> {
        private final T[]  m_array;
        private final int  m_from; // range_start
        private final int  m_to;   // range_end
        private       int  m_index;

        ReverseArrayIterator(T[] array)
        {
            m_array = array;
            m_from = 0;
            m_to = array.length;
            m_index = m_to;
        }

        ReverseArrayIterator(T[] array, int fromIndex, int toIndex)
        {
            if (fromIndex < 0 || fromIndex > toIndex || toIndex > array.length)
                throw new IndexOutOfBoundsException();

            m_array = array;
            m_from = fromIndex;
            m_to = toIndex;
            m_index = toIndex;
        }

        /**
         * m_index counts down, and next() pre-decrements. Example: range [1, 3) yields elements 2
         * then 1.
         */
        public boolean hasNext() { return (m_index > m_from); }

        public T next() throws NoSuchElementException
        {
            if (m_index == m_from)
                throw new NoSuchElementException();

            return m_array[--m_index];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    private static final class ArrayIterator<T> implements Iterator<T> {
        private final T[] m_array;
        private final int m_from; // range_start
        private final int m_to;   // range_end
        private       int m_index;

        /**
         * No bounds checks here; callers validate the range first.
         */
        ArrayIterator(T[] array)
        {
            m_array = array;
            m_from = 0;
            m_to = array.length;
            m_index = 0;
        }

        ArrayIterator(T[] array, int fromIndex, int toIndex)
        {
            m_array = array;
            m_from = fromIndex;
            m_to = toIndex;
            m_index = fromIndex;
        }

        public boolean hasNext() { return (m_index < m_to); }

        public T next() throws NoSuchElementException
        {
            if (m_index == m_to)
                throw new NoSuchElementException();

            return m_array[m_index++];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    private static sealed class SingletonIterator<T>
        implements Iterator<T> permits SingletonListIterator
    {
        protected final T       m_elem;
        protected       boolean m_done;

        SingletonIterator(T element)
        {
            m_elem = element;
        }

        public boolean hasNext()
        {
            return !m_done;
        }

        public T next()
        {
            if (m_done)
                throw new NoSuchElementException();

            m_done = true;
            return m_elem;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public void forEachRemaining(Consumer<? super T> action)
        {
            // action is checked before m_done, so a null action is refused even after the element
            // was returned.
            if (action == null)
                throw new NullArgumentException("action");

            if (!m_done) {
                // Marked done before action runs, so a throwing or re-entrant action cannot get
                // the element again.
                m_done = true;

                action.accept(m_elem);
            }
        }
    }

    private static final class SingletonListIterator<T>
        extends SingletonIterator<T> implements ListIterator<T>
    {
        SingletonListIterator(T element)
        {
            super(element);
        }

        public boolean hasPrevious()
        {
            // previous() moves back before the single element so next() can return it again.
            // nextIndex and previousIndex follow a one-element list: 0 and -1 before it, 1 and 0
            // after.
            return m_done;
        }

        public T previous()
        {
            if (!m_done)
                throw new NoSuchElementException();

            m_done = false;
            return m_elem;
        }

        public int nextIndex()
        {
            return ((m_done)? 1: 0);
        }

        public int previousIndex()
        {
            return ((m_done)? 0: -1);
        }

        public void set(T value)
        {
            throw new UnsupportedOperationException();
        }

        public void add(T value)
        {
            throw new UnsupportedOperationException();
        }
    }

    /* 常に同じイテレータを返す Iterable */
    private static final class SimpleIterable<T> implements Iterable<T>
    {
        private final Iterator<T> m_iter;

        SimpleIterable(Iterator<T> iter)
        {
            m_iter = iter;
        }

        public Iterator<T> iterator()
        {
            return m_iter;
        }
    }

    private static final Iterable<?> EMPTY_ITERABLE = new EmptyIterable<Object>();

    private static final class EmptyIterable<T> implements Iterable<T>
    {
        @Override
        public Iterator<T> iterator()
        {
            // A fresh empty iterator per call, so this Iterable is reusable.
            return Collections.<T>emptyIterator();
        }
    }

/*__________________________________________________________________
 *                  <<<  Singleton Implementations  >>>
 */

    private static final class SingletonSortedSet<E>
        extends AbstractSet<E> implements SortedSet<E>
    {
        /**
         * Unmodifiable one-element SortedSet; add comes from AbstractCollection and throws
         * UnsupportedOperationException.
         */
        private final E                  m_elem;
        private final Comparator<? super E> m_cmp;

        SingletonSortedSet(E elem, Comparator<? super E> cmp)
        {
            m_elem = elem;
            m_cmp = cmp;
        }

        @Override
        public int size() { return 1; }

        @Override
        public boolean isEmpty() { return false; }

        @Override
        public boolean contains(Object o)
        {
            // Membership uses the set's ordering, not equals, as SortedSet requires.
            return (compare(m_elem, o) == 0);
        }

        @Override
        public Iterator<E> iterator()
        {
            return new Iter();
        }

        @Override
        public Object[] toArray()
        {
            return new Object[] {m_elem};
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T[] toArray(T[] a)
        {
            switch (a.length) {
            // Intentional fall-through: a zero-length array grows to one slot and is filled as in
            // case 1.
            case 0: a = Arrays.copyOf(a, 1);
            case 1:
                a[0] = (T)m_elem;
                break;

            default:
                a[0] = (T)m_elem;
                // Per the Collection.toArray contract, the slot after the last element is set to
                // null.
                a[1] = null;
                break;
            }

            return a;
        }

    /*
     * SortedSet
     */
        public Comparator<? super E> comparator()
        {
            return m_cmp;
        }

        public SortedSet<E> subSet(E fromElement, E toElement)
        {
            final E e = m_elem;
            // from is inclusive, to exclusive. When the element lies in range, the set itself
            // serves as the view.
            return ((compare(e, fromElement) >= 0 &&
                     compare(e, toElement) < 0)?
                    (this):
                    (Collections.<E>emptySortedSet()));
        }

        public SortedSet<E> headSet(E toElement)
        {
            return ((compare(m_elem, toElement) < 0)?
                    (this):
                    (Collections.<E>emptySortedSet()));
        }

        public SortedSet<E> tailSet(E fromElement)
        {
            return ((compare(m_elem, fromElement) >= 0)?
                    (this):
                    (Collections.<E>emptySortedSet()));
        }

        public E first() { return m_elem; }
        public E last() { return m_elem; }

    /*
     * private
     */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private int compare(Object o1, Object o2)
        {
            Comparator c = m_cmp;
            // A null comparator means natural ordering, matching what comparator() reports.
            return ((c == null)?
                    ((Comparable<Object>)o1).compareTo(o2):
                    (c.compare(o1, o2)));
        }

    /*
     * 要素を返したかどうかをフラグで管理する。
     */
        private final class Iter implements Iterator<E>
        {
            /**
             * Each iterator() call gets its own flag and starts over. remove() uses Iterator's
             * default, which throws.
             */
            private boolean m_hasNext;

            Iter()
            {
                m_hasNext = true;
            }

            @Override
            public boolean hasNext() { return (m_hasNext); }

            @Override
            public E next()
            {
                if (!m_hasNext)
                    throw new NoSuchElementException();

                m_hasNext = false;
                return m_elem;
            }
        }
    }

    private static final class SingletonSortedMap<K, V>
        extends AbstractMap<K, V> implements SortedMap<K, V>
    {
        private final K m_key;
        private final V m_value;

        private final Comparator<? super K> m_cmp;

        /**
         * Views are built on first request and cached; each holds a fixed single item.
         */
        private Set<K> m_keys;
        private Collection<V> m_values;
        private Set<Map.Entry<K, V>> m_entries;

        SingletonSortedMap(K key, V value, Comparator<? super K> cmp)
        {
            m_key = key;
            m_value = value;
            m_cmp = cmp;
        }

        @Override
        public int size() { return 1; }

        @Override
        public boolean isEmpty() { return false; }

        @Override
        public boolean containsKey(Object key)
        {
            return (compare(m_key, key) == 0);
        }

        @Override
        public boolean containsValue(Object value)
        {
            // Values use equals and may be null; keys use the map's ordering.
            return ((m_value == null)?
                    (value == null):
                    (m_value.equals(value)));
        }

        @Override
        public V get(Object key)
        {
            return ((compare(m_key, key) == 0)? m_value: null);
        }

        @Override
        public Set<K> keySet()
        {
            Set<K> keys = m_keys;
            if (keys == null)
                m_keys = keys = Collections.<K>singleton(m_key);

            return keys;
        }

        @Override
        public Collection<V> values()
        {
            Collection<V> values = m_values;
            if (values == null)
                m_values = values = Collections.<V>singleton(m_value);

            return values;
        }

        @Override
        public Set<Map.Entry<K, V>> entrySet()
        {
            Set<Map.Entry<K, V>> entries = m_entries;
            if (entries == null)
                m_entries = entries = Collections.singleton(
                    new AbstractMap.SimpleImmutableEntry<K, V>(m_key, m_value));

            return entries;
        }

    /*
     * SortedMap
     */
        public Comparator<? super K> comparator()
        {
            return m_cmp;
        }

        public SortedMap<K, V> subMap(K fromKey, K toKey)
        {
            // from is inclusive, to exclusive, as in SingletonSortedSet.
            return ((compare(m_key, fromKey) >= 0 &&
                     compare(m_key, toKey) < 0)?
                    (this):
                    (Collections.<K, V>emptySortedMap()));
        }

        public SortedMap<K, V> headMap(K toKey)
        {
            return ((compare(m_key, toKey) < 0)?
                    (this):
                    (Collections.<K, V>emptySortedMap()));
        }

        public SortedMap<K, V> tailMap(K fromKey)
        {
            return ((compare(m_key, fromKey) >= 0)?
                    (this):
                    (Collections.<K, V>emptySortedMap()));
        }

        public K firstKey() { return m_key; }
        public K lastKey() { return m_key; }

    /*
     * private
     */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private int compare(Object k1, Object k2)
        {
            Comparator c = m_cmp;
            return ((c == null)?
                    ((Comparable<Object>)k1).compareTo(k2):
                    (c.compare(k1, k2)));
        }
    }
}
