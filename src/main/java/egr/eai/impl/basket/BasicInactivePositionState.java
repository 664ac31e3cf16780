package egr.eai.impl.basket;

import egr.eai.basket.IInactivePositionState;
import egr.generic.Algorithm;
import egr.generic.Immutable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 ** 비활성 항목 위치 상태의 기본 구현 클래스.
 **/
class BasicInactivePositionState implements IInactivePositionState {
    protected final Basket   m_basket;
    protected boolean        m_universal;
    protected boolean        m_uvOptional;
    /**
     * When the array is non-null, entries[0] is never null and the last slot always is, so scans
     * for the terminator cannot run off the end. Names are unique and kept in String.compareTo
     * order. binaryFind, ifind and the positional comparison in isSameState all depend on that
     * order.
     */
    protected Entry[]        m_entries;         // null 또는 null 로 끝나는 정렬된 항목 배열

    protected BasicInactivePositionState(final Basket basket) {
        assert (basket != null);
        m_basket = basket;
    }

    /**
     * The array is cloned so that addOrReplaceEntry, which shifts entries in place, changes only
     * the copy and leaves the source instance as it was. The Entry records themselves are shared.
     */
    protected BasicInactivePositionState(final BasicInactivePositionState that) {
        m_basket       = that.m_basket;
        m_universal    = that.m_universal;
        m_uvOptional   = that.m_uvOptional;
        m_entries      = that.cloneEntries();
    }

    private BasicInactivePositionState(
        final Basket m, final boolean universal, final boolean uvOptional, Entry[] entries) {
        assert (m != null);
        assert ((entries == null)
         || (entries[0] != null && entries[entries.length - 1] == null));
        m_basket     = m;
        m_universal  = universal;
        m_uvOptional = uvOptional;
        m_entries    = entries;
    }

    /** *** 계산 절차와 무관하게 항상 비활성화되었는지 여부 반환 *********************************/
    @Override
    public final boolean isUniversal() {
        return (m_universal);
    }

    /** *** 비활성 '제한 조건' 이 설정된 계산 절차 이름 집합 반환 ********************************/
    public final Set<String> getPricingProcedureNames() {
        final Entry[] entries = m_entries;
        if (entries == null) {
            return (Immutable.emptySet());
        }

        // Counting starts at 1 because a non-null array always holds at least one entry.
        int cnt = 1;
        for (; entries[cnt] != null; ++cnt) ;
        if (cnt == 1) {
            return (Immutable.singletonSet(entries[0].ppName));
        }

        final String[] array = new String[cnt];
        for (int i = 0; i < cnt; ++i) {
            array[i] = entries[i].ppName;
        }
        return (Immutable.asSet(array));
    }

    /** *** 이 클래스 인스턴스가 적어도 하나의 계산 절차에 대한 비활성 제한을 포함하는지 여부 반환 ****
     ** @return 이 클래스 인스턴스가 적어도 하나의 계산 절차에 대한 비활성 제한을 포함하면 true
     **/
    @Deprecated
    public final boolean mayBeInactive() {
        return ((m_universal)
             || (m_entries != null));
    }

    /** *** 이 클래스 인스턴스가 모든 계산 절차에 대해 '비활성화' 제한을 포함하지 않는지 여부 반환 **
     ** 즉, '항상 활성' 인 경우 true 를 반환.
     ** @return 이 클래스 인스턴스가 모든 계산 절차에 대해 '비활성화' 제한을 포함하지 않는다면 true
     **/
    @Override
    public final boolean isAlwaysActive() {
        return ((!m_universal)
             && (m_entries == null));
    }

    /** *** 이 클래스 인스턴스가 무조건, 즉 모든 계산 절차에 대해 '비활성화' 제한을 포함하는지 여부 반환 *
     ** 즉, '항상 비활성' 인 경우 true 를 반환.
     ** @return 이 클래스 인스턴스가 무조건적이거나 모든 계산 절차에 대해 비활성 제한을 포함하면 true
     **/
    @Override
    public final boolean isAlwaysInactive() {
        return ((m_universal)
             || (inactiveInAllPricingProcedures()));
    }

    /** *** 이름이 @c calcProcName 인 계산 절차 문서에서 이 클래스 인스턴스가 나타내는 항목 위치가 *
     *** 비활성인지 여부 결정 *****************************************************************
     ** @param  calcProcName 계산 절차의 이름
     ** 
     ** @return 이 클래스 인스턴스가 나타내는 항목 위치가 이름이 @c calcProcName 인 계산 절차의
     **         문서에서 비활성인 경우 true
     **/
    @Override
    public final boolean isInactivePosition(final String calcProcName) {
        if (m_universal) {
            // 이 클래스 인스턴스가 무조건적인 경우 임의의 계산 절차에 대한 위치도 비활성
            // 이므로 'true' 를 반환:
            return (true);
        }
        // An empty name stands for every procedure, so no single entry can decide it. A null name
        // throws NullPointerException here.
        if (!calcProcName.isEmpty()) {
            return (find(calcProcName) >= 0);
        }
        // 계산 절차의 이름이 비어 있는 경우 모든 계산 절차에서 비활성인 경우에만
        // 위치 비활성화:
        return (inactiveInAllPricingProcedures());
    }

    /** *** 이름이 @c calcProcName 인 계산 절차 문서에서 이 클래스 인스턴스가 나타내는 항목 위치가 *
     *** '선택적' 인지 여부 결정. 비활성인 경우 이 메서드는 의미가 없음 ***********************
     ** @param calcProcName 계산 절차의 이름
     ** 
     ** @return (@c calcProcName 에 대한 항목이 있을 때) 그 항목이 '선택적' 인 경우 true,
     **         그렇지 않으면 이 클래스 인스턴스가 무조건적이며 '선택적' 인 경우 true,
     **         그 외에는 false
     **/
    @Override
    public final boolean isOptionalPosition(final String calcProcName) {
        // An explicit entry for the name takes precedence over the universal flag. An empty name
        // skips the lookup and falls back to the universal flags.
        if (!calcProcName.isEmpty()) {
            Entry[] entries = m_entries;
            if (entries != null) {
                int idx = find(entries, calcProcName);
                if (idx >= 0) {
                    return (entries[idx].optional);
                }
            }
        }
        return (m_universal && m_uvOptional);
    }

    /** *** 기존 항목 모드(명시적 또는 암시적) 컬렉션을 마지막으로 업데이트된 
     *** 계산 절차 문서 명단과 동기화 *******************************************************
     ** @param procNames 마지막으로 업데이트된 계산 절차 이름 집합 
     ** 
     ** @return 변경이 필요 없으면 이 인스턴스, 그렇지 않으면 이 클래스의 새로운 인스턴스
     **/
    @Override
    public final BasicInactivePositionState normalize(final Set<String> procNames) {
        final Entry[] fac = m_entries;
        if (fac == null) {
            return (this);
        }
        // With no procedures left, the explicit entries are dropped but the universal flags are
        // kept.
        if (procNames.isEmpty()) {
            return (new BasicInactivePositionState(m_basket, m_universal, m_uvOptional, null));
        }

        // Two extra slots are counted so that at least one null terminator remains. With 3 names,
        // 3+2 rounds up to 8 and minus 1 gives 7 slots. Lengths of the form 2^k-1 then keep
        // growing as 15, 31 in addOrReplaceEntry.
        final Entry[] nac = new Entry[Algorithm.gRoundUpToPowerOf2(procNames.size()+2) - 1];
        int i = 0;
        for (final String procName : procNames) {
            final int idx = find(fac, procName);
            if (idx >= 0) {
                nac[i++] = fac[idx];
            }
            else if (m_universal) {
                nac[i++] = new Entry(procName, m_uvOptional);
            }
        }

        // No listed procedure carries a restriction and the state is not universal, so the result
        // is always active.
        if (i == 0) {
            return (new BasicInactivePositionState(m_basket));
        }
        // The entries cover every procedure; if they also share one optional flag, they collapse
        // into a universal state.
        if (i == procNames.size()) {
            final boolean optional = nac[0].optional;
            boolean      all = true;
            
            for (int j = 1; j < i; ++j) {
                if (nac[j].optional != optional) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return (new BasicInactivePositionState(m_basket, true, optional, null));
            }
        }
        
        // procNames may iterate in any order, so sorting restores the ordering rule of m_entries.
        // Slots from i on stay null.
        Arrays.sort(nac, 0, i, (e1, e2) -> e1.ppName.compareTo(e2.ppName));
        return (new BasicInactivePositionState(m_basket, false, false, nac));
    }

    /**
     * Empty when there are no restrictions or when the entries disagree. A universal state answers
     * with m_uvOptional and ignores its entries.
     */
    final Optional<Boolean> getUnanimousOptional() {
        Boolean unanimous;
        if (m_universal) {
            unanimous = Boolean.valueOf(m_uvOptional);
        }
        else {
            unanimous = null;
            final Entry[] entries = m_entries;
            if (entries != null) {
                for (int i = 0; ; ++i) {
                    final Entry entry = entries[i];
                    if (entry == null) {
                        break;
                    }

                    if (unanimous == null) {
                        unanimous = Boolean.valueOf(entry.optional);
                    }
                    else if (unanimous.booleanValue() != entry.optional) {
                        unanimous = null;
                        break;
                    }
                }
            }
        }

        return (Optional.ofNullable(unanimous));
    }

    /**
     * The first byte tags the form: 1 for universal, followed by the optional flag; 0 for no
     * restriction; otherwise the entry count. Entries are sorted, so equal states feed identical
     * bytes.
     */
    final void mdUpdate(final MessageDigest md) {
        if (m_universal) {
            md.update((byte)1);
            md.update((byte)(m_uvOptional ? 1 : 0));
        }
        else {
            final Entry[] entries = m_entries;
            if (entries == null) {
                md.update((byte)0);
            }
            else {
                int cnt = 1;
                for (; entries[cnt] != null; ++cnt) ;
                md.update((byte)cnt);
                for (int i = 0; i < cnt; ++i) {
                    final Entry entry = entries[i];
                    md.update(entry.ppName.getBytes(StandardCharsets.UTF_8));
                    md.update((byte)(entry.optional ? 1 : 0));
                }
            }
        }
    }

    /**
     * Restrictions in 'this' take precedence over those in 'other'. Either input may be returned
     * as it is, so callers must not modify the result in place.
     */
    final BasicInactivePositionState augmentWith(final BasicInactivePositionState other) {
        if (m_universal                                   // 'this' 가 이미 무조건적임
            || (!other.m_universal && other.m_entries == null)) {  // 'other' 에 제한이 없음
            return (this);
        }

        if (m_entries == null) {
            // 'this' 에 제한이 없으므로 'other' 를 그대로 반환
            return (other);
        }

        BasicInactivePositionState cstate;  // 결합된 상태
        Entry[] entries;
        if (other.m_universal) {
            // 'other' 가 무조건적이므로 이 개체의 명시적 항목 중 'other' 와 일치하지 않는 항목만
            // 'other' 의 사본에 추가
            cstate = null;
            entries = m_entries;
            for (int i = 0; ; ++i) {
                Entry thisEntry = entries[i];
                if (thisEntry == null) {
                    break;
                }
                if (!other.entryMatches(thisEntry)) {
                    if (cstate == null) {
                        // The copy is made only at the first differing entry, so 'other' itself is
                        // never modified.
                        cstate = new BasicInactivePositionState(other);
                    }
                    cstate.addOrReplaceEntry(thisEntry);
                }
            }
            return (cstate != null ? cstate : other);
        }

        cstate = null;
        entries = other.m_entries;
        for (int i = 0; ; ++i) {
            Entry otherEntry = entries[i];
            if (otherEntry == null) {
                break;
            }
            if (!hasEntry(otherEntry.ppName)) {
                // 'this' 에는 'otherEntry.ppName' 에 대한 명시적 절차 등록이 없으므로 추가
                if (cstate == null) {
                    cstate = new BasicInactivePositionState(this);
                }
                cstate.addOrReplaceEntry(otherEntry);
            }
        }
        if (cstate != null) {
            return (cstate);
        }

        return (this);
    }

    protected final Entry[] cloneEntries() {
        Entry[] array = m_entries;
        if (array != null) {
            array = array.clone();
        }
        return (array);
    }

    protected final boolean isSameState(final BasicInactivePositionState other) {
        // m_uvOptional is compared only when both states are universal.
        if ((m_universal) ? !other.m_universal || m_uvOptional != other.m_uvOptional
                          : other.m_universal)
        {
            return (false);
        }
        final Entry[] tents = m_entries, oents = other.m_entries;
        if (tents == null) {
            return (oents == null);
        }
        if (oents == null) {
            return (false);
        }
        // Entries are compared position by position, which is valid only because both arrays are
        // sorted.
        int tcnt = 1, ocnt = 1;
        for (; tents[tcnt] != null; ++tcnt) ;
        for (; oents[ocnt] != null; ++ocnt) ;
        if (tcnt != ocnt) {
            return (false);
        }
        for (int i = 0; i < tcnt; ++i) {
            final Entry tent = tents[i], oent = oents[i];
            if (!tent.ppName.equals(oent.ppName)) {
                return (false);
            }
            if (tent.optional != oent.optional) {
                return (false);
            }
        }

        return (true);
    }

    protected final int find(final String procName) {
        final Entry[] entries = m_entries;
        return ((entries != null) ? find(entries, procName) : -1);
    }

    private boolean inactiveInAllPricingProcedures() {
        final Entry[] entries = m_entries;
        if (entries == null) {
            return (false);
        }
        int cnt = 1;
        for (; entries[cnt] != null; ++cnt) ;
        final Map pps = m_basket.getDocumentCalculationMap();
        // Fewer entries than procedures means at least one procedure has none. With an empty
        // calculation map, any non-null entry list counts as inactive everywhere.
        if (cnt < pps.size()) {
            return (false);
        }
        for (final String procName : (Set<String>) pps.keySet()) {
            if (find(entries, procName) < 0) {
                return (false);
            }
        }
        return (true);
    }

    private boolean hasEntry(final String procName) {
        return (find(procName) >= 0);
    }

    /**
     * Record equality compares both the name and the optional flag. Without an explicit entry, a
     * universal state matches on its optional flag alone.
     */
    private boolean entryMatches(final Entry entry) {
        Entry[] entries = m_entries;
        if (entries != null) {
            int idx = find(entries, entry.ppName);
            if (idx >= 0) {
                return (entry.equals(entries[idx]));
            }
        }
        if (m_universal) {
            return (entry.optional == m_uvOptional);
        }
        return (false);
    }

    private void addOrReplaceEntry(final Entry entry) {
        Entry[] entries = m_entries;

        if (entries == null) {
            // Three slots hold the entry plus a free slot and the terminator.
            entries = new Entry[3];
            entries[0] = entry;
            entries[1] = null;
            entries[2] = null;
            m_entries  = entries;
            return;
        }

        // Returns the matching index, or the bitwise complement of the insertion point.
        int idx = ifind(entries, entry.ppName);
        if (idx >= 0) {
            entries[idx] = entry;
        }
        else {
            idx = ~idx;
            int cnt = (idx + 1);
            // len counts the slots from the insertion point to the end of the old array,
            // terminator included. Inserting B into [A, null, null] at 0 shifts 2 slots, giving
            // [B, A, null].
            int len = (entries.length - cnt);
            // The last slot must stay null, so an occupied second-to-last slot means the shift
            // would fill it. The array grows to twice plus one. For example, inserting C into [A,
            // B, null] grows it to 7 slots, and C lands at index 2 with nothing to shift.
            if (entries[entries.length - 2] != null) {
                // 끝의 null 종료 항목이 남도록 배열 확장
                entries = Arrays.copyOf(entries, (entries.length << 1) | 1);
            }
            if (len != 0) {
                System.arraycopy(entries, idx, entries, cnt, len);
            }
            entries[idx] = entry;
            m_entries = entries;
        }
    }

    /**
     ** 계산 절차 이름과 그 절차에서 항목 위치가 '선택적' 인지 여부.
     **/
    protected static record Entry(String ppName, boolean optional) { }

    private static int find(final Entry[] entries, final String procName) {
        // Linear scans stop at the first null. Arrays longer than 32 slots use binary search over
        // the sorted prefix. A miss is always negative on both paths.
        if (entries.length > 32) {
            return (binaryFind(entries, procName));
        }

        for (int i = 0; ; ++i) {
            final Entry entry = entries[i];
            if (entry == null) {
                return (-1);
            }
            if (entry.ppName.equals(procName)) {
                return (i);
            }
        }
    }

    private static int ifind(final Entry[] entries, final String procName) {
        if (entries.length > 16) {
            return (binaryFind(entries, procName));
        }

        for (int i = 0; ; ++i) {
            final Entry entry = entries[i];
            // The terminator compares greater than any name, so a name after all entries is placed
            // at the first null.
            int cmp = (entry != null) ? entry.ppName.compareTo(procName) : 1;
            if (cmp == 0) {
                return (i);
            }
            if (cmp > 0) {
                return (~i);
            }
        }
    }

    private static int binaryFind(final Entry[] entries, final String procName) {
        assert (entries.length >= 2 && entries[0] != null);

        int hi = entries.length - 1;
        // Trailing nulls are skipped to find the last entry; the non-null entries[0] bounds this
        // scan.
        for (; entries[hi] == null; --hi) ;
        ++hi;  // exclusive upper bound
        for (int lo = 0, mi; lo != hi; ) {
            mi = ((lo + hi) >>> 1);
            int cmp = entries[mi].ppName.compareTo(procName);
            if (cmp == 0) {
                return (mi);
            }
            if (cmp < 0) {
                lo = (mi + 1);
            }
            else {
                hi = mi;
            }
        }

        // Not found: the complement of the insertion point, always negative.
        return (~hi);
    }
}
