package egr.eai.gf.sg;

/**
 * 3D scene graph 上のオブジェクトが選択可能であるかどうかを表す列挙型。
 */
public enum SelectionMode
{
    /**
     * Ordinals run from 0 to 4 in declaration order, with NotSelectable at 0.
     */
    NotSelectable,
    Selectable,
    SelectFather,
    SelectFather2,
    CallRule
}
