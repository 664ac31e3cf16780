package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.BasketCopyOptions;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.currency.ICurrencyConverter;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.UnknownCurrencyException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.impl.basket.currency.BasketCurrencyConverter;
import egr.eai.ofml.PriceLevel;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.app.Callback;
import egr.eai.types.Money;
import egr.eai.util.PackageId;
import egr.epr.ieee754.Decimal64;
import egr.generic.Base64;
import egr.generic.Base64FormatFlag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.Triple;
import egr.generic.io.MemoryOutputStream;
import egr.generic.io.MemoryStreamBuffer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 ** 장바구니에 대한 애플리케이션 콜백 클래스.<br>
 ** <ul>
 ** <li>지원되는 하위 시스템은 'egr.app' , 'egr.app.basket' 및 'ofml.app' 입니다.</li>
 ** </ul>
 **/
public final class BasketAppCallbacks {
    private final Basket m_basket;

    BasketAppCallbacks(final Basket basket) {
        assert (basket != null);
        m_basket = basket;
    }

    /** *** 필요한 경우 사용자 정의 주문 데이터를 사용할 수 있는지 여부 결정 ******************
     ** @return 필요한 경우 사용자 정의 주문 데이터가 사용 가능하면 true,
     **         사용 불가능하면 false
     **/
    @Callback(subsystem = "egr.app")
    public boolean needUserDefinedOrderData() {
        return (false);
    }

    /** *** 금액을 장바구니 통화로 변환 *************************************
     ** 통화 변환기와 장바구니 통화가 있고 @c curUnit 이 장바구니 통화와 다르면 두 금액을
     ** 장바구니 통화로 변환하며, 그렇지 않거나 통화를 알 수 없으면 그대로 반환.
     ** 
     ** @param curUnit     금액의 통화
     ** @param value       변환할 금액
     ** @param otherVal    함께 변환할 또 다른 금액
     ** 
     ** @return (통화, 금액, 또 다른 금액)
     **/
    @Callback(subsystem = "egr.app")
    public Triple<Currency,Decimal64,Decimal64>
        convertCurrency(final String pbccName, final String pbccUnit, final String pbccDate,
                        final String pbccRate, String curCode, Currency  curUnit,
                        Decimal64     value,   Decimal64     otherVal,
                        final PriceLevel prcLevel) {
        m_basket.checkDisposed();

        final BasketCurrencyConverter currConv = m_basket.getCurrencyConverter();

        final Currency baseUnit = m_basket.getCurrency();

        // 대상 통화 결정:
        if (curUnit != null && curUnit.getDefaultFractionDigits() >= 0  // skip pseudo-currencies without defined fraction digits
            && currConv != null && baseUnit != null && baseUnit != curUnit)
        {
            // 가격을 장바구니 통화로 변환:
            try {
                // Both amounts are converted before any variable is reassigned. If either
                // conversion throws, the currency and both amounts come back unconverted.
                final Decimal64 convVal = convertCurrency(currConv, curUnit, value, baseUnit);

                final Decimal64 convValHW = convertCurrency(currConv, curUnit, otherVal, baseUnit);

                curUnit  = baseUnit;
                value    = convVal;
                otherVal = convValHW;
            }
            catch (UnknownCurrencyException ignored) { }
        }

        return (new Triple<>(curUnit, value, otherVal));
    }

    @Callback(subsystem = "egr.app.basket")
    public void addItem(final String i, final String s, final String l) {
    }

    @Callback(subsystem = "egr.app.basket")
    public void removeItem(final String i) {
    }

    @Callback(subsystem = "egr.app.basket")
    public void changedItem(final String i) {
    }

    /** *** 장바구니 상품 항목 데이터 반환. **********************************************************
     ** @param itemIdStr 항목 ID 문자열
     ** @param opts      옵션 심볼 ("OmitPriceData")
     ** 
     ** @return 오류 시 null, 그렇지 않으면 목록:<br>
     **          [0] OBX 데이터 (주 상품 항목인 경우, 그 외에는 null)<br>
     **          [1] 제조사 ID, [2] 시리즈 ID, [3] 프로그램 ID, [4] 기본 상품 번호,<br>
     **          [5] 변형 코드, [6] 레이블, [7] null, [8] null, [9] false
     **/
    @Callback(subsystem = "egr.app.basket", minArgCnt = 1)
    public Object getEDWGArticleData(final String itemIdStr, final Symbol[] opts) {
        BasketArticleItem item;
        try {
            final BItemId itemId = BItemId.fromString(itemIdStr);
            item = (BasketArticleItem)m_basket.getItem(itemId);
        }
        catch (UnknownItemIdException | IllegalArgumentException | ClassCastException ex) {
            log().errp(ex, "failed to get basket article item for ID '%s'", itemIdStr);
            return (null);
        }

        final ArrayList<Object> result = new ArrayList<>();

        final String mId = item.getManufacturerId(),  sId = item.getSeriesId();
        final String pId = item.getProgId().toString(PackageId.VersionDetail.ProgId).substring(1);
        final String arn = item.getBaseArtNr();
        final String var = item.getVarCode();
        final String lbl = item.getLabel(m_basket.getProject().getEffectiveLanguages()).toPlainString();

        // The list always has ten elements. Slot 0 is filled only for main article items with
        // non-empty OBX data.
        result.add(null);
        result.add(mId);
        result.add(sId);
        result.add(pId);
        result.add(arn);
        result.add(var);
        result.add(lbl);
        result.add(null);
        result.add(null);
        result.add(false);

        if (item instanceof BasketMainArticleItem) {
            final BasketCopyOptions  opt = new BasketCopyOptions();
            if (opts != null) {
                for (final Symbol opt_i : opts) {
                    if (opt_i != null && opt_i.equals("OmitPriceData")) {
                        opt.setOmitPriceData(true);
                    }
                }
            }
            final String obx = getOBXData(item, opt);

            // null means generation failed and discards the whole result. "" means the data was
            // suppressed for size, and slot 0 stays null.
            if (obx == null) {
                // OBX 데이터 생성 실패
                return (null);
            }

            if (!obx.isEmpty()) {
                result.set(0, obx);
            }
        }

        return (result);
    }

    /** *** 가격 날짜 모드 반환. 항상 "AnySave". **/
    @Callback(subsystem = "ofml.app")
    public Symbol getPriceDateMode() {
        return ANY_SAVE;
    }

    private ISession getSession() {
        return (m_basket.getSession());
    }

    private ILogger log() {
        return (m_basket.log());
    }

    private String getOBXData(final BasketArticleItem item, final BasketCopyOptions opts) {
        final BItemId itemId = item.getItemId();
        try {
            final Map paste = m_basket.prepareForCutOrCopy(
                Immutable.singletonList(itemId), Flags.empty(), true);

            final MemoryStreamBuffer msb = new MemoryStreamBuffer();
            // Closing the writer finishes the deflate stream, so msb.size() must be read only
            // after this block.
            try (final var writer = newCompressedOutputStreamWriter(
                new MemoryOutputStream(msb), opts.getEncoding()))
            {
                m_basket.copy(paste, opts, writer);
            }

            final long size = msb.size();
            // The limit is 1 << 20 = 1,048,576 compressed bytes, which also keeps the int capacity
            // below from overflowing.
            if (size <= (1 << 20)) {  // at most 1MB compressed OBX data
                // 57 is a multiple of 3, so each full block encodes to 76 characters without
                // padding, and the blocks join into one Base64 string. Only the last read may be
                // short and padded.
                final int bytesPerBlock = 57;
                final int charsPerBlock = (57 << 2) / 3;

                // Four characters per started group of 3 bytes; for example, 100 bytes give 34 × 4
                // = 136.
                final var builder = new StringBuilder((int)((size + 2L) / 3) << 2);
                final var bytes = new byte[bytesPerBlock];
                final var chars = new char[charsPerBlock];
                for (long o = 0; o < size; ) {
                    final int count = msb.read(o, bytes);
                    final int length = Base64.toCharArray(
                        bytes, 0, count, chars, 0, Base64FormatFlag.None);
                    builder.append(chars, 0, length);
                    o += count;
                    assert (count == bytes.length || o == size);
                }

                return (builder.toString());
            }
            else {
                log().info(
                    "suppressing excessively large (more than 1MB compressed) OBX data of basket article %s",
                    itemId);
                return ("");  // empty but initialized (not 'null') OBXDATA
            }
        }
        catch (UnknownItemIdException | ArgumentException | IOException
                | FeatureNotEnabledException | InconsistentStateException ex)
        {
            log().errp(ex, "failed to create OBX data for basket article %s", itemId);
            return (null);
        }
    }

    private static final Symbol ANY_SAVE = new Symbol("AnySave");

    private static Decimal64 convertCurrency(
        final ICurrencyConverter currConv, final Currency fromCurr,
        final Decimal64 fromAmnt, final Currency toCurr)
            throws UnknownCurrencyException {
        final var fromMoney = new Money(fromAmnt, fromCurr);
        final var toMoney   = currConv.convert(fromMoney, toCurr, -1);
        return (toMoney.getValue());
    }

    private static BufferedWriter newCompressedOutputStreamWriter(
        final OutputStream os, final Charset cs) {
        // The initializer of the anonymous subclass reaches the protected deflater to set the
        // level before any data is written.
        final var dos = new DeflaterOutputStream(os) {{
            def.setLevel(Deflater.BEST_SPEED);  // faster, slightly less compression
        }};

        return (new BufferedWriter(new OutputStreamWriter(dos, cs)));
    }
}
