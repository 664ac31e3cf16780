/*
 * Runs a table-driven shift-reduce parse over tokens that a caller feeds one at a time through
 * parse, and builds ParserTypes trees from them: expressions, actions, object and property
 * declarations, restrictions, inferences, tables and columns. Every parse call works on the state
 * stack yystack, whose top index is yyidx, and drives three lookup paths: yyFindShiftAction
 * chooses between shift, reduce, error and accept for the incoming token, yyReduce builds a rule's
 * value and moves to the goto state, and the error branch pops states until one can take the error
 * symbol. Finished results go to the ParsedRelation passed to parse, through its setters, factory
 * methods and the parseAccept, parseFailure and syntaxError callbacks. Acceptance, failure or
 * stack overflow leave yyidx at -1, so the next parse call starts again from state 0.
 */
package egr.eai.impl.product.ocd;

import egr.eai.fw.ILogger;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.product.ocd.OCDParseException;
import egr.eai.util.Logger;
import egr.epr.ieee754.Decimal64;

import java.io.PrintWriter;
import java.io.Writer;

final class AbapParser {
    /**
     * Token codes that a caller passes to parse as yymajor. They start at 1 because parse treats
     * code 0 as end of input. The same codes index yy_action and are checked against yy_lookahead,
     * so renumbering any of them without changing every table to match would make each lookup miss
     * or hit another symbol's entry.
     */
    static final int ATOK_PARSE_CONSTRAINT = 1;
    static final int ATOK_PARSE_ACTIONS = 2;
    static final int ATOK_PARSE_CONDITION = 3;
    static final int ATOK_ERROR = 4;
    static final int ATOK_COMMA = 5;
    static final int ATOK_IF = 6;
    static final int ATOK_OBJECTS = 7;
    static final int ATOK_COLON = 8;
    static final int ATOK_COMMA_ID_IS_A = 9;
    static final int ATOK_ID = 10;
    static final int ATOK_IS_A = 11;
    static final int ATOK_WHERE = 12;
    static final int ATOK_SEMI = 13;
    static final int ATOK_EQ = 14;
    static final int ATOK_CONDITION = 15;
    static final int ATOK_RESTRICTIONS = 16;
    static final int ATOK_INFERENCES = 17;
    static final int ATOK_POINT = 18;
    static final int ATOK_DPOINT = 19;
    static final int ATOK_OR = 20;
    static final int ATOK_AND = 21;
    static final int ATOK_NOT = 22;
    static final int ATOK_NE = 23;
    static final int ATOK_LT = 24;
    static final int ATOK_LE = 25;
    static final int ATOK_GE = 26;
    static final int ATOK_GT = 27;
    static final int ATOK_BETWEEN = 28;
    static final int ATOK_IN = 29;
    static final int ATOK_SPECIFIED = 30;
    static final int ATOK_TYPE_OF = 31;
    static final int ATOK_PLUS = 32;
    static final int ATOK_MINUS = 33;
    static final int ATOK_MUL = 34;
    static final int ATOK_DIV = 35;
    static final int ATOK_IMOD = 36;
    static final int ATOK_IDIV = 37;
    static final int ATOK_POWER = 38;
    static final int ATOK_LPARN = 39;
    static final int ATOK_BOOLEAN = 40;
    static final int ATOK_RPARN = 41;
    static final int ATOK_STRING = 42;
    static final int ATOK_NUMBER = 43;
    static final int ATOK_RPARN_ID = 44;
    static final int ATOK_DOLLAR = 45;
    static final int ATOK_VARCOND = 46;
    static final int ATOK_BAN = 47;
    static final int ATOK_COMPUTE = 48;
    static final int ATOK_SET_DEFAULT = 49;
    static final int ATOK_DEL_DEFAULT = 50;
    static final int ATOK_SET_PRICING_FACTOR = 51;
    static final int ATOK_PFUNCTION = 52;
    static final int ATOK_TABLE = 53;
    static final int ATOK_OUT = 54;
    /**
     * YYNOCODE is larger than every token and nonterminal code. Once the current token has been
     * shifted, parse sets the lookahead to this value, which ends its loop, and both find-action
     * methods answer YY_NO_ACTION for it.
     */
    private static final int YYNOCODE = 108;
    private static final boolean YYFALLBACK = false;
    /**
     * yyShift refuses to push past this depth, which matches the 100 slots allocated for yystack.
     */
    private static final int YYSTACKDEPTH = 100;
    /**
     * Action codes below YYNSTATE are shifts to that state number. Codes from YYNSTATE up to
     * YYNSTATE + YYNRULE - 1 are reductions by rule (code - YYNSTATE), so 272 + 129 = 401 lands
     * exactly on YY_ERROR_ACTION. For example, action 275 means reduce by rule 3.
     */
    private static final int YYNSTATE = 272;
    private static final int YYNRULE = 129;
    /**
     * Pseudo-token pushed during error recovery. Its code 55 comes right after the last real token
     * (54), and the left-hand sides in yy_rule_info use codes above it.
     */
    private static final int YYERRORSYMBOL = 55;
    /**
     * The three special action codes lie just past the reduce range: 401 is a syntax error, 402
     * accepts the whole input, and 403 means no action applies.
     */
    private static final int YY_NO_ACTION = 403;
    private static final int YY_ACCEPT_ACTION = 402;
    private static final int YY_ERROR_ACTION = 401;
    /**
     * Packed action table shared by the shift and goto lookups. A state's offset plus a symbol
     * code gives an index into it, and that entry is used only when yy_lookahead holds the same
     * symbol at the same index.
     */
    private static final int[] yy_action = {20, 21, 22, 23, 24,
        25, 26, 27, 126, 30, 31, 32, 33, 34, 35, 86, 225, 143, 21, 22, 23, 24, 25, 26, 27, 20, 402, 202, 23, 24, 25,
        26, 27, 126, 30, 31, 32, 33, 34, 35, 86, 261, 122, 21, 22, 23, 24, 25, 26, 27, 252, 10, 11, 228, 90, 168,
        268, 169, 255, 256, 257, 258, 259, 260, 75, 241, 234, 160, 94, 163, 150, 143, 212, 145, 232, 213, 197, 198,
        200, 201, 181, 143, 153, 110, 265, 203, 143, 59, 1, 8, 271, 197, 198, 200, 201, 67, 223, 218, 219, 147, 221,
        110, 29, 203, 143, 204, 210, 79, 123, 197, 198, 200, 201, 159, 217, 218, 219, 147, 221, 250, 110, 130, 203,
        143, 237, 143, 125, 164, 197, 198, 200, 201, 238, 222, 218, 219, 147, 221, 12, 236, 143, 179, 100, 166, 203,
        143, 54, 151, 235, 51, 197, 198, 200, 201, 144, 13, 230, 239, 204, 210, 88, 123, 21, 22, 23, 24, 25, 26, 27,
        157, 190, 202, 182, 143, 254, 169, 255, 256, 257, 258, 259, 260, 78, 251, 101, 125, 203, 143, 262, 267, 263,
        72, 197, 198, 200, 201, 264, 12, 181, 143, 146, 28, 265, 203, 143, 54, 151, 55, 51, 125, 199, 200, 201, 84,
        13, 230, 209, 204, 139, 7, 123, 19, 122, 39, 40, 41, 42, 190, 157, 190, 10, 11, 51, 190, 145, 269, 73, 212, 29,
        216, 213, 204, 210, 212, 123, 193, 213, 231, 94, 196, 150, 143, 207, 208, 232, 233, 197, 198, 200, 201, 124,
        266, 94, 148, 150, 143, 204, 210, 232, 123, 197, 198, 200, 201, 111, 133, 203, 143, 185, 74, 191, 242, 197,
        198, 200, 201, 94, 194, 150, 143, 270, 215, 232, 81, 197, 198, 200, 201, 187, 195, 227, 94, 192, 150, 143,
        165, 248, 232, 77, 197, 198, 200, 201, 94, 243, 150, 143, 68, 249, 232, 162, 197, 198, 200, 201, 94, 245, 150,
        143, 71, 80, 232, 82, 197, 198, 200, 201, 62, 132, 125, 70, 240, 160, 93, 83, 150, 143, 127, 186, 232, 129,
        197, 198, 200, 201, 94, 188, 150, 143, 37, 85, 232, 51, 197, 198, 200, 201, 2, 29, 125, 3, 204, 210, 94, 123,
        150, 143, 212, 4, 232, 213, 197, 198, 200, 201, 21, 22, 23, 24, 25, 26, 27, 51, 125, 212, 10, 11, 213, 29,
        214, 212, 204, 210, 213, 123, 224, 212, 39, 40, 213, 114, 156, 203, 143, 244, 152, 51, 190, 197, 198, 200,
        201, 29, 246, 253, 204, 210, 220, 123, 171, 101, 60, 203, 143, 36, 175, 46, 69, 197, 198, 200, 201, 38, 48,
        131, 21, 22, 23, 24, 25, 26, 27, 189, 21, 22, 23, 24, 25, 26, 27, 5, 11, 27, 21, 22, 23, 24, 25, 26, 27, 21,
        22, 23, 24, 25, 26, 27, 120, 140, 203, 143, 121, 141, 203, 143, 197, 198, 200, 201, 197, 198, 200, 201, 142,
        134, 205, 203, 143, 206, 144, 146, 211, 197, 198, 200, 201, 135, 18, 203, 143, 149, 76, 87, 145, 197, 198,
        200, 201, 229, 136, 226, 203, 143, 137, 209, 203, 143, 197, 198, 200, 201, 197, 198, 200, 201, 138, 154, 203,
        143, 155, 158, 53, 148, 197, 198, 200, 201, 52, 123, 161, 102, 56, 203, 143, 95, 14, 203, 143, 197, 198, 200,
        201, 197, 198, 200, 201, 103, 125, 203, 143, 104, 61, 203, 143, 197, 198, 200, 201, 197, 198, 200, 201, 89,
        105, 58, 203, 143, 247, 167, 15, 51, 197, 198, 200, 201, 106, 29, 203, 143, 204, 139, 91, 123, 197, 198, 200,
        201, 172, 107, 6, 203, 143, 96, 173, 203, 143, 197, 198, 200, 201, 197, 198, 200, 201, 108, 43, 203, 143, 92,
        176, 45, 177, 197, 198, 200, 201, 180, 97, 44, 203, 143, 109, 47, 203, 143, 197, 198, 200, 201, 197, 198, 200,
        201, 112, 49, 203, 143, 113, 50, 203, 143, 197, 198, 200, 201, 197, 198, 200, 201, 184, 115, 16, 203, 143, 9,
        238, 238, 238, 197, 198, 200, 201, 116, 238, 203, 143, 238, 238, 10, 11, 197, 198, 200, 201, 238, 63, 238, 203,
        143, 64, 238, 203, 143, 197, 198, 200, 201, 197, 198, 200, 201, 98, 238, 203, 128, 238, 238, 238, 238, 197,
        198, 200, 201, 238, 65, 238, 203, 143, 99, 238, 203, 143, 197, 198, 200, 201, 197, 198, 200, 201, 66, 238, 203,
        143, 117, 238, 203, 143, 197, 198, 200, 201, 197, 198, 200, 201, 238, 118, 145, 203, 143, 238, 238, 238, 238,
        197, 198, 200, 201, 21, 17, 23, 24, 25, 26, 27, 336, 336, 23, 24, 25, 26, 27, 209, 238, 238, 238, 148, 238,
        238, 238, 238, 238, 119, 238, 238, 57, 238, 238, 238, 183, 157, 238, 238, 238, 238, 238, 238, 238, 238, 238,
        238, 238, 238, 238, 238, 238, 238, 238, 207, 208, 238, 170, 174, 178};
    /**
     * Exclusive upper bound for the computed indices; any index at or beyond it falls back to the
     * state's default action.
     */
    private static final int YY_SZ_ACTTAB = yy_action.length;
    /**
     * Check array parallel to yy_action. Each slot names the symbol it belongs to, which lets the
     * rows of different states overlap in one array without one state picking up another's
     * actions.
     */
    private static final int[] yy_lookahead = {14, 32, 33, 34, 35, 36, 37, 38, 22, 23, 24, 25, 26, 27, 28, 29, 88,
        89, 32, 33, 34, 35, 36, 37, 38, 14, 56, 41, 34, 35, 36, 37, 38, 22, 23, 24, 25, 26, 27, 28, 29, 91, 60, 32, 33,
        34, 35, 36, 37, 38, 58, 20, 21, 10, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 82, 83, 105, 106, 86, 7, 88, 89,
        41, 10, 92, 44, 94, 95, 96, 97, 88, 89, 39, 86, 92, 88, 89, 1, 2, 3, 4, 94, 95, 96, 97, 98, 99, 100, 101, 102,
        103, 86, 39, 88, 89, 42, 43, 78, 45, 94, 95, 96, 97, 10, 99, 100, 101, 102, 103, 90, 86, 10, 88, 89, 88, 89,
        10, 10, 94, 95, 96, 97, 29, 99, 100, 101, 102, 103, 22, 88, 89, 5, 86, 10, 88, 89, 30, 31, 97, 33, 94, 95,
        96, 97, 18, 39, 40, 54, 42, 43, 9, 45, 32, 33, 34, 35, 36, 37, 38, 53, 19, 41, 88, 89, 64, 65, 66, 67, 68, 69,
        70, 71, 76, 77, 86, 10, 88, 89, 91, 91, 91, 93, 94, 95, 96, 97, 91, 22, 88, 89, 18, 5, 92, 88, 89, 30, 31, 5,
        33, 10, 95, 96, 97, 5, 39, 40, 10, 42, 43, 5, 45, 39, 60, 24, 25, 26, 27, 19, 53, 19, 20, 21, 33, 19, 10, 59,
        60, 41, 39, 91, 44, 42, 43, 41, 45, 83, 44, 91, 86, 91, 88, 89, 46, 47, 92, 91, 94, 95, 96, 97, 60, 91, 86, 39,
        88, 89, 42, 43, 92, 45, 94, 95, 96, 97, 86, 60, 88, 89, 57, 84, 85, 61, 94, 95, 96, 97, 86, 60, 88, 89, 61,
        103, 92, 72, 94, 95, 96, 97, 61, 60, 91, 86, 61, 88, 89, 80, 81, 92, 90, 94, 95, 96, 97, 86, 61, 88, 89, 60,
        90, 92, 15, 94, 95, 96, 97, 86, 79, 88, 89, 60, 5, 92, 73, 94, 95, 96, 97, 12, 16, 10, 104, 105, 106, 86, 74,
        88, 89, 60, 75, 92, 17, 94, 95, 96, 97, 86, 85, 88, 89, 28, 29, 92, 33, 94, 95, 96, 97, 39, 39, 10, 5, 42, 43,
        86, 45, 88, 89, 41, 13, 92, 44, 94, 95, 96, 97, 32, 33, 34, 35, 36, 37, 38, 33, 10, 41, 20, 21, 44, 39, 87, 41,
        42, 43, 44, 45, 87, 41, 24, 25, 44, 86, 45, 88, 89, 77, 89, 33, 19, 94, 95, 96, 97, 39, 81, 61, 42, 43, 103,
        45, 89, 86, 8, 88, 89, 21, 89, 5, 93, 94, 95, 96, 97, 21, 5, 18, 32, 33, 34, 35, 36, 37, 38, 10, 32, 33, 34,
        35, 36, 37, 38, 8, 21, 38, 32, 33, 34, 35, 36, 37, 38, 32, 33, 34, 35, 36, 37, 38, 86, 44, 88, 89, 86, 10, 88,
        89, 94, 95, 96, 97, 94, 95, 96, 97, 18, 86, 10, 88, 89, 10, 18, 18, 10, 94, 95, 96, 97, 86, 33, 88, 89, 43, 5,
        39, 10, 94, 95, 96, 97, 10, 86, 30, 88, 89, 86, 10, 88, 89, 94, 95, 96, 97, 94, 95, 96, 97, 86, 43, 88, 89, 44,
        10, 39, 39, 94, 95, 96, 97, 14, 45, 10, 86, 14, 88, 89, 86, 8, 88, 89, 94, 95, 96, 97, 94, 95, 96, 97, 86, 10,
        88, 89, 86, 8, 88, 89, 94, 95, 96, 97, 94, 95, 96, 97, 13, 86, 11, 88, 89, 10, 14, 6, 33, 94, 95, 96, 97, 86,
        39, 88, 89, 42, 43, 39, 45, 94, 95, 96, 97, 5, 86, 5, 88, 89, 86, 10, 88, 89, 94, 95, 96, 97, 94, 95, 96, 97,
        86, 5, 88, 89, 39, 5, 39, 10, 94, 95, 96, 97, 10, 86, 5, 88, 89, 86, 5, 88, 89, 94, 95, 96, 97, 94, 95, 96, 97,
        86, 14, 88, 89, 86, 14, 88, 89, 94, 95, 96, 97, 94, 95, 96, 97, 10, 86, 39, 88, 89, 6, 107, 107, 107, 94, 95,
        96, 97, 86, 107, 88, 89, 107, 107, 20, 21, 94, 95, 96, 97, 107, 86, 107, 88, 89, 86, 107, 88, 89, 94, 95, 96,
        97, 94, 95, 96, 97, 86, 107, 88, 89, 107, 107, 107, 107, 94, 95, 96, 97, 107, 86, 107, 88, 89, 86, 107, 88, 89,
        94, 95, 96, 97, 94, 95, 96, 97, 86, 107, 88, 89, 86, 107, 88, 89, 94, 95, 96, 97, 94, 95, 96, 97, 107, 86, 10,
        88, 89, 107, 107, 107, 107, 94, 95, 96, 97, 32, 33, 34, 35, 36, 37, 38, 32, 33, 34, 35, 36, 37, 38, 10, 107,
        107, 107, 39, 107, 107, 107, 107, 107, 45, 107, 107, 48, 107, 107, 107, 52, 53, 107, 107, 107, 107, 107, 107,
        107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 107, 46, 47, 107, 49, 50, 51};
    /**
     * Per-state offsets used for token lookups, defined only for states 0 to YY_SHIFT_MAX. An
     * offset equal to YY_SHIFT_USE_DFLT means the state always takes its default. Offsets may be
     * negative, since the bounds check happens only after the symbol code is added.
     */
    private static final int YY_SHIFT_USE_DFLT = -32;
    private static final int YY_SHIFT_MAX = 184;
    private static final int[] yy_shift_ofst = {86, 748, 199, 199, 199, 116, 748, 116, 116, 116, 116, 116, 116, 175,
        116, 116, 359, 383, 383, 329, 329, 329, 329, 329, 329, 329, 329, 329, 329, 557, 329, 329, 329, 329, 329, 329,
        329, 329, 329, 329, 329, 329, 329, 329, 329, 329, 329, 329, 329, 329, 329, 63, 224, 103, 503, 103, 503, 503,
        43, 62, 111, 117, 133, 353, 353, 353, 353, 365, 31, 196, 202, 210, 196, 210, 208, 214, 43, 336, 151, 325, 43,
        305, 322, 333, 111, 328, 328, 366, 117, 133, 398, 366, 366, -14, 11, 130, 413, 421, 431, 438, -31, -31, -31,
        -31, -31, -31, -31, -31, -31, -31, 737, 744, -31, -31, -31, -31, -31, -31, -31, 773, -6, -6, 668, 206, 375,
        182, 331, 375, 136, 423, 426, 442, 452, 440, 424, 424, 424, 424, 424, 434, 472, 475, 485, 481, 488, 482, 491,
        474, 467, 434, 490, 473, 506, 493, 495, 508, 514, 530, 502, 533, 539, 537, 547, 563, 573, 569, 574, 577, 604,
        583, 562, 602, 603, 620, 589, 624, 621, 633, 591, 626, 637, 640, 644, 659, 632};
    /**
     * Offsets for goto lookups after a reduction and for finding a state that accepts the error
     * symbol. They exist for states 0 to YY_REDUCE_MAX, and YY_REDUCE_USE_DFLT marks states that
     * use only their default.
     */
    private static final int YY_REDUCE_USE_DFLT = -73;
    private static final int YY_REDUCE_MAX = 92;
    private static final int[] yy_reduce_ofst = {-30, -8, -3, 15, 34, -18, 110, 162, 176, 200, 215, 227, 239, 257, 269,
        287, 98, 188, 324, 344, 56, 391, 395, 408, 420, 433, 437, 449, 464, 468, 480, 484, 497, 509, 522, 526, 538, 551,
        555, 567, 571, 584, 596, 609, 613, 625, 638, 642, 654, 658, 671, 115, 51, 236, -72, -39, 36, 84, 29, 221, 195,
        106, 225, -50, 97, 99, 105, 148, 156, 158, 164, 220, 170, 229, 237, 241, 218, 209, 253, 247, 228, 259, 270,
        273, 271, 312, 318, 326, 337, 342, 363, 340, 346};
    /**
     * Action taken by each state when its row has no matching entry. It uses the same encoding as
     * yy_action, so 401 here means that state reports an error for any unmatched symbol.
     */
    private static final int[] yy_default = {401, 401, 401, 401, 401, 401, 280, 401, 276, 401, 401, 401, 401, 401, 401,
        401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401,
        401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401,
        401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 314, 401, 314, 314, 314, 401, 401,
        314, 296, 401, 301, 401, 308, 401, 401, 401, 401, 401, 401, 314, 401, 401, 401, 401, 401, 401, 401, 401,
        401, 319, 380, 381, 320, 321, 322, 323, 324, 325, 326, 356, 362, 367, 368, 361, 365, 366, 382, 383, 401,
        335, 336, 306, 401, 307, 369, 401, 284, 401, 401, 312, 401, 401, 316, 337, 338, 339, 340, 341, 351, 401,
        401, 401, 401, 401, 369, 401, 363, 401, 401, 349, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401,
        401, 401, 401, 297, 401, 401, 279, 283, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401, 401,
        401, 401, 272, 291, 309, 311, 313, 315, 310, 303, 305, 317, 318, 342, 343, 344, 345, 346, 347, 348, 349,
        350, 371, 372, 373, 374, 375, 351, 370, 399, 400, 328, 360, 352, 354, 357, 358, 359, 364, 355, 353, 327,
        329, 330, 331, 378, 379, 332, 333, 334, 391, 393, 394, 395, 396, 397, 398, 392, 304, 302, 292, 294, 295,
        299, 300, 298, 377, 376, 293, 273, 278, 282, 285, 286, 287, 288, 289, 290, 384, 385, 386, 387, 388, 390,
        389, 281, 274, 277, 275};
    private static final int[] yy_fallback = null;
    /**
     * Indexed by rule number: lhs is the nonterminal code the rule produces, and nrhs is how many
     * stack entries the rule replaces. yyReduce pops exactly nrhs entries, so a wrong count would
     * leave the stack out of step with the states. For example, entry 44 is (60, 3): three entries
     * are replaced by one entry for symbol 60.
     */
    private static final yyRuleInfo[] yy_rule_info = {new yyRuleInfo(56, 2), new yyRuleInfo(56, 2),
        new yyRuleInfo(56, 2), new yyRuleInfo(56, 1), new yyRuleInfo(59, 0), new yyRuleInfo(59, 2),
        new yyRuleInfo(58, 2), new yyRuleInfo(62, 1), new yyRuleInfo(62, 2), new yyRuleInfo(63, 1),
        new yyRuleInfo(63, 3), new yyRuleInfo(64, 1), new yyRuleInfo(64, 3), new yyRuleInfo(65, 1),
        new yyRuleInfo(65, 1), new yyRuleInfo(65, 1), new yyRuleInfo(65, 1), new yyRuleInfo(65, 1),
        new yyRuleInfo(65, 1), new yyRuleInfo(57, 4), new yyRuleInfo(72, 4), new yyRuleInfo(76, 1),
        new yyRuleInfo(76, 3), new yyRuleInfo(77, 4), new yyRuleInfo(79, 0), new yyRuleInfo(79, 2),
        new yyRuleInfo(80, 1), new yyRuleInfo(80, 3), new yyRuleInfo(81, 3), new yyRuleInfo(73, 0),
        new yyRuleInfo(73, 4), new yyRuleInfo(74, 4), new yyRuleInfo(82, 1), new yyRuleInfo(82, 3),
        new yyRuleInfo(83, 1), new yyRuleInfo(83, 3), new yyRuleInfo(75, 0), new yyRuleInfo(75, 4),
        new yyRuleInfo(84, 1), new yyRuleInfo(84, 3), new yyRuleInfo(85, 1), new yyRuleInfo(85, 3),
        new yyRuleInfo(61, 0), new yyRuleInfo(61, 1), new yyRuleInfo(60, 3), new yyRuleInfo(60, 3),
        new yyRuleInfo(60, 2), new yyRuleInfo(60, 3), new yyRuleInfo(60, 3), new yyRuleInfo(60, 3),
        new yyRuleInfo(60, 3), new yyRuleInfo(60, 3), new yyRuleInfo(60, 3), new yyRuleInfo(60, 5),
        new yyRuleInfo(60, 6), new yyRuleInfo(60, 3), new yyRuleInfo(60, 4), new yyRuleInfo(60, 2),
        new yyRuleInfo(60, 2), new yyRuleInfo(60, 6), new yyRuleInfo(60, 1), new yyRuleInfo(60, 3),
        new yyRuleInfo(60, 1), new yyRuleInfo(86, 3), new yyRuleInfo(86, 3), new yyRuleInfo(86, 3),
        new yyRuleInfo(86, 3), new yyRuleInfo(86, 3), new yyRuleInfo(86, 3), new yyRuleInfo(86, 3),
        new yyRuleInfo(86, 4), new yyRuleInfo(86, 1), new yyRuleInfo(94, 1), new yyRuleInfo(94, 2),
        new yyRuleInfo(95, 1), new yyRuleInfo(95, 1), new yyRuleInfo(95, 3), new yyRuleInfo(96, 1),
        new yyRuleInfo(97, 1), new yyRuleInfo(97, 1), new yyRuleInfo(87, 3), new yyRuleInfo(98, 1),
        new yyRuleInfo(98, 3), new yyRuleInfo(98, 3), new yyRuleInfo(99, 1), new yyRuleInfo(99, 1),
        new yyRuleInfo(99, 1), new yyRuleInfo(100, 3), new yyRuleInfo(100, 3), new yyRuleInfo(100, 3),
        new yyRuleInfo(100, 3), new yyRuleInfo(101, 1), new yyRuleInfo(101, 1), new yyRuleInfo(102, 2),
        new yyRuleInfo(102, 2), new yyRuleInfo(103, 2), new yyRuleInfo(103, 2), new yyRuleInfo(88, 1),
        new yyRuleInfo(88, 3), new yyRuleInfo(88, 6), new yyRuleInfo(88, 3), new yyRuleInfo(88, 2),
        new yyRuleInfo(88, 2), new yyRuleInfo(89, 2), new yyRuleInfo(78, 1), new yyRuleInfo(78, 3),
        new yyRuleInfo(90, 1), new yyRuleInfo(90, 4), new yyRuleInfo(93, 1), new yyRuleInfo(93, 3),
        new yyRuleInfo(66, 3), new yyRuleInfo(66, 4), new yyRuleInfo(67, 9), new yyRuleInfo(68, 9),
        new yyRuleInfo(69, 7), new yyRuleInfo(69, 11), new yyRuleInfo(70, 1), new yyRuleInfo(71, 4),
        new yyRuleInfo(71, 5), new yyRuleInfo(92, 5), new yyRuleInfo(104, 1), new yyRuleInfo(104, 3),
        new yyRuleInfo(105, 3), new yyRuleInfo(105, 3), new yyRuleInfo(105, 4), new yyRuleInfo(106, 1),
        new yyRuleInfo(106, 1), new yyRuleInfo(91, 1), new yyRuleInfo(91, 1)};
    /**
     * Index of the top stack entry. A value of -1 means no parse is running, and the next parse
     * call then resets the bottom entry to state 0.
     */
    private int yyidx = -1;
    /**
     * Decremented on every shift. A syntax error is reported only while this is negative, and
     * recovery sets it to 3, so after one report the next needs at least four successful shifts
     * (3, 2, 1, 0, -1). parse starts it at -1, so the first error is always reported.
     */
    private int yyerrcnt;
    /**
     * Relation for the current call, overwritten by every parse call. Reduce actions store results
     * into it and also ask it to create property references, function expressions, tables and
     * table statements.
     */
    private ParsedRelation yy_extra_arg;
    /**
     * The constructor creates slot 0 and yyShift creates the other slots lazily, then reuses them.
     * yyReduce writes slot yyidx + 1 without a null check only for rules with at least one symbol,
     * because that slot was filled when those symbols were pushed.
     */
    private final yyStackEntry[] yystack = new yyStackEntry[100];
    private PrintWriter yyTraceFile;
    private String yyTracePrompt;
    private static final String[] yyTokenName = null;
    private static final String[] yyRuleName = null;

    /**
     * Always throws, so no trace output can be attached.
     */
    final void trace(Writer traceWriter, String prompt) {
        throw new UnsupportedOperationException("tracing not enabled");
    }

    private static String tokenName(int tokenType) {
        return "";
    }

    /**
     * Pre-creates the bottom entry because parse sets the fields of yystack[0] without checking it
     * for null.
     */
    AbapParser() {
        yystack[0] = new yyStackEntry();
    }

    private static void yyDestructor(int yymajor, Object yypminor) {
        switch (yymajor) {
            default:
                return;
        }
    }

    /**
     * Pops one entry and returns its symbol code, or returns 0 and leaves the stack alone when it
     * is already empty. Clearing minor drops the reference to the semantic value, so a discarded
     * tree can be collected while the slot itself stays for reuse.
     */
    private int yyPopParserStack() {
        if (0 > yyidx) {
            return 0;
        }
        yyStackEntry yytos = yystack[yyidx];
        int yymajor = yytos.major;
        yytos.minor = null;
        yyidx--;
        return yymajor;
    }

    /**
     * Finds the action for the lookahead token in the state on top of the stack, so yyidx must be
     * at least 0. For example, with offset 10 and token 5, index 15 is used only if
     * yy_lookahead[15] is 5. Otherwise, or when the index falls outside the table, the state's
     * yy_default entry applies. States above YY_SHIFT_MAX have no offset entry, which is why that
     * check comes first.
     */
    private int yyFindShiftAction(int iLookAhead) {
        int stateno = yystack[yyidx].stateno;
        if (YY_SHIFT_MAX < stateno) {
            return yy_default[stateno];
        }
        int i;
        if (YY_SHIFT_USE_DFLT == (i = yy_shift_ofst[stateno])) {
            return yy_default[stateno];
        }
        if (YYNOCODE == iLookAhead) {
            return YY_NO_ACTION;
        }
        i += iLookAhead;
        if (0 > i || YY_SZ_ACTTAB <= i || yy_lookahead[i] != iLookAhead) {
            return yy_default[stateno];
        } else {
            return yy_action[i];
        }
    }

    /**
     * Same probing as the shift lookup, but it uses the reduce offsets and takes the state as a
     * parameter, so it can examine a state below the top. yyReduce calls it for the goto after
     * popping a rule's symbols, and error recovery calls it with YYERRORSYMBOL to find a state
     * that can take the error symbol. It is static because it reads only the tables.
     */
    private static int yyFindReduceAction(int stateno, int iLookAhead) {
        if (YY_REDUCE_MAX < stateno) {
            return yy_default[stateno];
        }
        int i;
        if (YY_REDUCE_USE_DFLT == (i = yy_reduce_ofst[stateno])) {
            return yy_default[stateno];
        }
        if (YYNOCODE == iLookAhead) {
            return YY_NO_ACTION;
        }
        i += iLookAhead;
        if (0 > i || YY_SZ_ACTTAB <= i || yy_lookahead[i] != iLookAhead) {
            return yy_default[stateno];
        } else {
            return yy_action[i];
        }
    }

    /**
     * Pushes a state together with its symbol and value. If the push would reach YYSTACKDEPTH, the
     * index is restored and every entry is popped instead, leaving yyidx at -1. parse's loop
     * condition then stops, and the next call starts over from state 0. The relation receives no
     * callback in this case.
     */
    private void yyShift(int yyNewState, int yyMajor, Object yypminor) {
        yyStackEntry yytos;
        ++yyidx;
        if (YYSTACKDEPTH <= yyidx) {
            --yyidx;
            while (0 <= yyidx) {
                yyPopParserStack();
            }
        } else {
            yytos = yystack[yyidx];
            if (null == yytos) {
                yytos = new yyStackEntry();
                yystack[yyidx] = yytos;
            }
            yytos.stateno = yyNewState;
            yytos.major = yyMajor;
            yytos.minor = yypminor;
        }
    }

    /**
     * Builds the value of rule yyruleno from the right-hand values on the stack, then replaces
     * those entries with one entry for the rule's left-hand symbol. Values are read at yyidx - k,
     * counting back from the last symbol: in a three-symbol rule, yyidx - 2 is the first symbol
     * and yyidx - 0 the last. Token entries hold whatever value the caller gave parse, which is
     * why names are cast to String. Exceptions come from the scope check in rule 59 and from the
     * relation's factory methods.
     */
    private void yyReduce(int yyruleno) throws OCDParseException, DataAccessException {
        ParsedRelation yy_extra_arg = this.yy_extra_arg;
        Object yygotominor = null;
        switch (yyruleno) {
            // These rules, and any rule number without its own case, push a null value.
            case 0:
            case 1:
            case 2:
            case 3:
            case 19:
            case 29:
            case 36:
            case 42:
            case 43:
            default:
                break;
            // Rule 4 has no right-hand symbols and stores an expression built from a null Boolean
            // as the condition. The cast requires the relation passed to parse to be a Condition;
            // any other type throws ClassCastException when this rule runs.
            case 4:
                ((Condition) yy_extra_arg).storeCondition(new ParserTypes.Expr((Boolean) null));
                break;
            case 5:
                // Rule 5 has two symbols, so yyidx - 1 is the first one: the condition expression.
                ParserTypes.Expr p4 = (ParserTypes.Expr) yystack[yyidx - 1].minor;
                ((Condition) yy_extra_arg).storeCondition(p4);
                break;
            case 6:
                // The action list from the first of two symbols goes to the relation, which must
                // be an ActionList.
                ParserTypes.Action p5 = (ParserTypes.Action) yystack[yyidx - 1].minor;
                ((ActionList) yy_extra_arg).setActions(p5);
                break;
            case 7:
            case 9:
                yygotominor = (ParserTypes.Action) yystack[yyidx - 0].minor;
                break;
            case 8:
                // Keeps the value of the first of the two symbols; the trailing token adds
                // nothing.
                yygotominor = (ParserTypes.Action) yystack[yyidx - 1].minor;
                break;
            // List rules (also 22, 27, 33, 39, 121 and the type list in 105) make the newly parsed
            // item the head and link the earlier list behind it through next. A finished list
            // therefore runs from the last item in the text back to the first: "a, b, c" becomes c
            // → b → a.
            case 10:
                ParserTypes.Action p6 = (ParserTypes.Action) yystack[yyidx - 2].minor;
                ParserTypes.Action p7 = (ParserTypes.Action) yystack[yyidx - 0].minor;
                yygotominor = p7;
                p7.next = p6;
                break;
            case 11:
                // An action with no extra expression. Rule 12 passes the expression that follows
                // the statement, two positions later, as the second argument.
                ParserTypes.Stmt p24 = (ParserTypes.Stmt) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Action(p24, null);
                break;
            case 12:
                ParserTypes.Stmt p18 = (ParserTypes.Stmt) yystack[yyidx - 2].minor;
                ParserTypes.Expr p19 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Action(p18, p19);
                break;
            case 13:
                yygotominor = (ParserTypes.ComputeStmt) yystack[yyidx - 0].minor;
                break;
            case 14:
                yygotominor = (ParserTypes.SetDefaultStmt) yystack[yyidx - 0].minor;
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                yygotominor = (ParserTypes.Stmt) yystack[yyidx - 0].minor;
                break;
            case 20:
                // The declarations are stored on the relation, which must be a Constraint, as in
                // rules 30, 31 and 37.
                ParserTypes.ObjDecl p9 = (ParserTypes.ObjDecl) yystack[yyidx - 1].minor;
                ((Constraint) yy_extra_arg).setObjectDeclarations(p9);
                break;
            case 21:
                yygotominor = (ParserTypes.ObjDecl) yystack[yyidx - 0].minor;
                break;
            case 22:
                ParserTypes.ObjDecl p10 = (ParserTypes.ObjDecl) yystack[yyidx - 2].minor;
                ParserTypes.ObjDecl p11 = (ParserTypes.ObjDecl) yystack[yyidx - 0].minor;
                yygotominor = p11;
                p11.next = p10;
                break;
            case 23:
                // Four symbols: the first value is the object name as a string, the third a
                // ParserTypes.Type list built by rules 104 and 105, and the fourth a property
                // declaration value.
                Object p1 = yystack[yyidx - 3].minor;
                ParserTypes.Type p2 = (ParserTypes.Type) yystack[yyidx - 1].minor;
                ParserTypes.PropDecl p3 = (ParserTypes.PropDecl) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.ObjDecl((String) p1, p2, p3);
                break;
            case 24:
                // Empty rule: the value is explicitly null.
                yygotominor = null;
                break;
            case 25:
            case 26:
                yygotominor = (ParserTypes.PropDecl) yystack[yyidx - 0].minor;
                break;
            case 27:
                ParserTypes.PropDecl p16 = (ParserTypes.PropDecl) yystack[yyidx - 2].minor;
                ParserTypes.PropDecl p17 = (ParserTypes.PropDecl) yystack[yyidx - 0].minor;
                yygotominor = p17;
                p17.next = p16;
                break;
            case 28:
                // A property declaration built from the string values of the first and third
                // symbols; the middle token carries no value.
                Object p21 = yystack[yyidx - 2].minor;
                Object p22 = yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.PropDecl((String) p21, (String) p22);
                break;
            case 30:
                // In each of these four-symbol rules, the list or expression sits at yyidx - 1 and
                // is stored on the Constraint.
                ParserTypes.Expr p25 = (ParserTypes.Expr) yystack[yyidx - 1].minor;
                ((Constraint) yy_extra_arg).setCondition(p25);
                break;
            case 31:
                ParserTypes.Restriction p26 = (ParserTypes.Restriction) yystack[yyidx - 1].minor;
                ((Constraint) yy_extra_arg).setRestrictions(p26);
                break;
            case 32:
                yygotominor = (ParserTypes.Restriction) yystack[yyidx - 0].minor;
                break;
            case 33:
                ParserTypes.Restriction p27 = (ParserTypes.Restriction) yystack[yyidx - 2].minor;
                ParserTypes.Restriction p28 = (ParserTypes.Restriction) yystack[yyidx - 0].minor;
                yygotominor = p28;
                p28.next = p27;
                break;
            case 34:
                // A restriction with only one expression gets a null second part. Rule 35 fills it
                // with the expression found two positions after the first.
                ParserTypes.Expr p29 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Restriction(p29, null);
                break;
            case 35:
                ParserTypes.Expr p34 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p35 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Restriction(p34, p35);
                break;
            case 37:
                ParserTypes.Inference p36 = (ParserTypes.Inference) yystack[yyidx - 1].minor;
                ((Constraint) yy_extra_arg).setInferences(p36);
                break;
            case 38:
                yygotominor = (ParserTypes.Inference) yystack[yyidx - 0].minor;
                break;
            case 39:
                ParserTypes.Inference p37 = (ParserTypes.Inference) yystack[yyidx - 2].minor;
                ParserTypes.Inference p38 = (ParserTypes.Inference) yystack[yyidx - 0].minor;
                yygotominor = p38;
                p38.next = p37;
                break;
            case 40:
                // Inference targets become property references built by the relation: a lone name
                // is a PropVar, and a two-part name is a ClassVarProp whose first part is the
                // class.
                Object p30 = yystack[yyidx - 0].minor;
                ParserTypes.PropRef p101 = yy_extra_arg.createPropRef(ParserTypes.PropRefType.PropVar, null, (String) p30);
                yygotominor = new ParserTypes.Inference(p101);
                break;
            case 41:
                Object p42 = yystack[yyidx - 2].minor;
                Object p43 = yystack[yyidx - 0].minor;
                ParserTypes.PropRef p40 = yy_extra_arg.createPropRef(ParserTypes.PropRefType.ClassVarProp, (String) p42, (String) p43);
                yygotominor = new ParserTypes.Inference(p40);
                break;
            case 44:
                // Binary operators in rules 44–52, 55 and 63–69 share one layout: left operand at
                // yyidx - 2, operator token at yyidx - 1 (its value is ignored), right operand at
                // yyidx - 0.
                ParserTypes.Expr p47 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p48 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Or, p47, p48);
                break;
            case 45:
                ParserTypes.Expr p49 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p50 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.And, p49, p50);
                break;
            case 46:
                ParserTypes.Expr p51 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                // The two-symbol not form: the operand is the last symbol, and the leading token
                // has no value.
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Not, p51);
                break;
            case 47:
                ParserTypes.Expr p52 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p53 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.EQ, p52, p53);
                break;
            case 48:
                ParserTypes.Expr p54 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p55 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.NE, p54, p55);
                break;
            case 49:
                ParserTypes.Expr p56 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p57 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.LT, p56, p57);
                break;
            case 50:
                ParserTypes.Expr p58 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p59 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.LE, p58, p59);
                break;
            case 51:
                ParserTypes.Expr p60 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p61 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.GE, p60, p61);
                break;
            case 52:
                ParserTypes.Expr p62 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p63 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.GT, p62, p63);
                break;
            case 53:
                // Five symbols with operands at positions 1, 3 and 5, passed to the Between node
                // in text order.
                ParserTypes.Expr p64 = (ParserTypes.Expr) yystack[yyidx - 4].minor;
                ParserTypes.Expr p65 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p66 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Between, p64, p65, p66);
                break;
            case 54:
                // Six symbols, one more than rule 53, with operands at positions 1, 4 and 6. The
                // result is the same Between node wrapped in Not, so there is no separate negated
                // kind. Rule 56 likewise wraps an In node in Not, reading positions 1 and 4 of
                // four.
                ParserTypes.Expr p67 = (ParserTypes.Expr) yystack[yyidx - 5].minor;
                ParserTypes.Expr p68 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p69 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                ParserTypes.Expr p70 = new ParserTypes.Expr(ParserTypes.ExprType.Between, p67, p68, p69);
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Not, p70);
                break;
            case 55:
                ParserTypes.Expr p71 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p72 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.In, p71, p72);
                break;
            case 56:
                ParserTypes.Expr p87 = (ParserTypes.Expr) yystack[yyidx - 3].minor;
                ParserTypes.Expr p90 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                ParserTypes.Expr p94 = new ParserTypes.Expr(ParserTypes.ExprType.In, p87, p90);
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Not, p94);
                break;
            case 57:
                ParserTypes.PropRef p31 = (ParserTypes.PropRef) yystack[yyidx - 0].minor;
                // Rule 57 takes the reference as its last symbol, while rule 58 takes it one
                // position before the last. Both produce the same Specified node.
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Specified, p31);
                break;
            case 58:
                ParserTypes.PropRef p32 = (ParserTypes.PropRef) yystack[yyidx - 1].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Specified, p32);
                break;
            case 59:
                String p88 = (String) yystack[yyidx - 3].minor;
                String p89 = (String) yystack[yyidx - 1].minor;
                // The first value must name a known scope. Undefined aborts the whole parse with
                // OCDParseException naming the text, rather than going through syntax error
                // recovery.
                AbapScope scope = AbapScope.fromString(p88);
                if (AbapScope.Undefined == scope) {
                    throw new OCDParseException("invalid reference to object variable: %s", new Object[]{p88});
                }

                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.TypeOf, scope, p89);
                break;
            case 60:
                Object p33 = yystack[yyidx - 0].minor;
                // Boolean literal: the token's value is cast to Boolean.
                yygotominor = new ParserTypes.Expr((Boolean) p33);
                break;
            case 61:
            case 76:
            case 80:
                // Parenthesised or bracketed forms of three symbols pass the middle value through
                // unchanged. No grouping node is made, because the tree shape already records the
                // grouping.
                yygotominor = (ParserTypes.Expr) yystack[yyidx - 1].minor;
                break;
            case 62:
                ParserTypes.Table p39 = (ParserTypes.Table) yystack[yyidx - 0].minor;
                // A table reference used as an expression.
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Table, p39);
                break;
            case 63:
                ParserTypes.Expr p73 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p74 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Plus, p73, p74);
                break;
            case 64:
                ParserTypes.Expr p75 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p76 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Minus, p75, p76);
                break;
            case 65:
                ParserTypes.Expr p77 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p78 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Mul, p77, p78);
                break;
            case 66:
                ParserTypes.Expr p79 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p80 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Div, p79, p80);
                break;
            case 67:
                ParserTypes.Expr p81 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p82 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.IMod, p81, p82);
                break;
            case 68:
                ParserTypes.Expr p83 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p84 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.IDiv, p83, p84);
                break;
            case 69:
                ParserTypes.Expr p85 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p86 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Power, p85, p86);
                break;
            case 70:
                // Function call of four symbols: the name is at position 1 and the argument list
                // at position 3. The relation builds the expression, so name checks happen there.
                Object p91 = yystack[yyidx - 3].minor;
                ParserTypes.Expr p92 = (ParserTypes.Expr) yystack[yyidx - 1].minor;
                yygotominor = yy_extra_arg.createFunctionExpr((String) p91, p92);
                break;
            case 71:
            case 72:
            case 74:
            case 75:
            case 84:
            case 85:
            case 86:
            case 91:
            case 92:
                // Pass-through rules: a single symbol whose value becomes the left-hand value
                // unchanged.
                yygotominor = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                break;
            case 73:
                ParserTypes.Expr p98 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                // Unary minus: the operand is the last of two symbols and is wrapped in a Neg
                // node.
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Neg, p98);
                break;
            case 77:
                ParserTypes.PropRef p41 = (ParserTypes.PropRef) yystack[yyidx - 0].minor;
                // Property references, string literals (rule 78) and Decimal64 numbers (rule 79)
                // each become a leaf expression.
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.PropRef, p41);
                break;
            case 78:
                Object p44 = yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr((String) p44);
                break;
            case 79:
                Object p45 = yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr((Decimal64) p45);
                break;
            case 81:
            case 108:
                ParserTypes.Expr p46 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                // Argument and value lists are chains of Arg nodes holding (item, rest). Rules 81
                // and 108 start a chain with rest null. Rules 82, 83 and 109 put the newest item
                // first and hang the earlier chain behind it, so the chain is in reverse text
                // order, like the other lists.
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Arg, p46, null);
                break;
            case 82:
            case 109:
                ParserTypes.Expr p103 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p104 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Arg, p104, p103);
                break;
            case 83:
                ParserTypes.Expr p105 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p106 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Arg, p106, p105);
                break;
            case 87:
                ParserTypes.Expr p107 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p108 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                // Range nodes always have two children. Rule 87 keeps both operands bare, rule 88
                // wraps the left one as a Boundary_GE, rule 89 wraps the right one as a
                // Boundary_LE, and rule 90 wraps both.
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Range, p107, p108);
                break;
            case 88:
                ParserTypes.Expr p109 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p110 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                ParserTypes.Expr p111 = new ParserTypes.Expr(ParserTypes.ExprType.Boundary_GE, p109);
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Range, p111, p110);
                break;
            case 89:
                ParserTypes.Expr p112 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p113 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                ParserTypes.Expr p114 = new ParserTypes.Expr(ParserTypes.ExprType.Boundary_LE, p113);
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Range, p112, p114);
                break;
            case 90:
                ParserTypes.Expr p115 = (ParserTypes.Expr) yystack[yyidx - 2].minor;
                ParserTypes.Expr p116 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                ParserTypes.Expr p117 = new ParserTypes.Expr(ParserTypes.ExprType.Boundary_GE, p115);
                ParserTypes.Expr p118 = new ParserTypes.Expr(ParserTypes.ExprType.Boundary_LE, p116);
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Range, p117, p118);
                break;
            case 93:
                ParserTypes.Expr p95 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                // Single-bound forms (rules 93–96) produce one Boundary node of the matching
                // comparison kind, with no Range around it.
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Boundary_GE, p95);
                break;
            case 94:
                ParserTypes.Expr p96 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Boundary_GT, p96);
                break;
            case 95:
                ParserTypes.Expr p97 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Boundary_LT, p97);
                break;
            case 96:
                ParserTypes.Expr p99 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                yygotominor = new ParserTypes.Expr(ParserTypes.ExprType.Boundary_LE, p99);
                break;
            case 97:
                Object p100 = yystack[yyidx - 0].minor;
                // The kind of reference depends on the relation: inside a constraint a bare name
                // is a PropVar and a qualified one a ClassVarProp, while elsewhere they become
                // PropName and ClassNameProp. Rule 99 always makes a ClassNameProp and rule 100
                // always an ObjectProp.
                yygotominor = yy_extra_arg.createPropRef((yy_extra_arg).isConstraint() ? ParserTypes.PropRefType.PropVar : ParserTypes.PropRefType.PropName, null, (String) p100);
                break;
            case 98:
                Object p139 = yystack[yyidx - 2].minor;
                Object p140 = yystack[yyidx - 0].minor;
                ParserTypes.PropRef p141 = yy_extra_arg.createPropRef((yy_extra_arg).isConstraint() ? ParserTypes.PropRefType.ClassVarProp : ParserTypes.PropRefType.ClassNameProp, (String) p139, (String) p140);
                yygotominor = p141;
                break;
            case 99:
                Object p142 = yystack[yyidx - 2].minor;
                Object p143 = yystack[yyidx - 0].minor;
                ParserTypes.PropRef p144 = yy_extra_arg.createPropRef(ParserTypes.PropRefType.ClassNameProp, (String) p142, (String) p143);
                yygotominor = p144;
                break;
            case 100:
                String p145 = (String) yystack[yyidx - 2].minor;
                Object p146 = yystack[yyidx - 0].minor;
                ParserTypes.PropRef p147 = yy_extra_arg.createPropRef(ParserTypes.PropRefType.ObjectProp, p145, (String) p146);
                yygotominor = p147;
                break;
            case 101:
                // Both forms reduce to a PropName reference with a fixed name, not to a value
                // taken from the token.
                yygotominor = yy_extra_arg.createPropRef(ParserTypes.PropRefType.PropName, null, "$VARCOND");
                break;
            case 102:
                yygotominor = yy_extra_arg.createPropRef(ParserTypes.PropRefType.PropName, null, "$BAN");
                break;
            case 103:
            case 106:
            case 107:
                // A name passed through as its String value.
                yygotominor = (String) yystack[yyidx - 0].minor;
                break;
            case 104:
                String p169 = (String) yystack[yyidx - 0].minor;
                // Type lists: rule 104 starts a list and rule 105 puts the new type in front of
                // the earlier list.
                ParserTypes.Type t1 = new ParserTypes.Type(p169);
                yygotominor = t1;
                break;
            case 105:
                ParserTypes.Type p173 = (ParserTypes.Type) yystack[yyidx - 2].minor;
                String p168 = (String) yystack[yyidx - 0].minor;
                ParserTypes.Type t2 = new ParserTypes.Type(p168);
                t2.next = p173;
                yygotominor = t2;
                break;
            case 110:
                ParserTypes.PropRef p148 = (ParserTypes.PropRef) yystack[yyidx - 2].minor;
                ParserTypes.Expr p149 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                // Rules 110 and 111 are two forms that yield the same ComputeStmt: the property
                // reference at yyidx - 2 and the expression at yyidx - 0.
                ParserTypes.ComputeStmt p150 = new ParserTypes.ComputeStmt(p148, p149);
                yygotominor = p150;
                break;
            case 111:
                ParserTypes.PropRef p151 = (ParserTypes.PropRef) yystack[yyidx - 2].minor;
                ParserTypes.Expr p152 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                ParserTypes.ComputeStmt p153 = new ParserTypes.ComputeStmt(p151, p152);
                yygotominor = p153;
                break;
            case 112:
                // Nine symbols: the object name is at position 4, the property name at 6 and the
                // expression at 8, and the two names become an ObjectProp reference. Rule 113 has
                // the same layout but builds a DelDefaultStmt.
                String p154 = (String) yystack[yyidx - 5].minor;
                Object p155 = yystack[yyidx - 3].minor;
                ParserTypes.Expr p156 = (ParserTypes.Expr) yystack[yyidx - 1].minor;
                ParserTypes.PropRef p157 = yy_extra_arg.createPropRef(ParserTypes.PropRefType.ObjectProp, p154, (String) p155);
                ParserTypes.SetDefaultStmt p158 = new ParserTypes.SetDefaultStmt(p157, p156);
                yygotominor = p158;
                break;
            case 113:
                String p159 = (String) yystack[yyidx - 5].minor;
                Object p160 = yystack[yyidx - 3].minor;
                ParserTypes.Expr p161 = (ParserTypes.Expr) yystack[yyidx - 1].minor;
                ParserTypes.PropRef p162 = yy_extra_arg.createPropRef(ParserTypes.PropRefType.ObjectProp, p159, (String) p160);
                ParserTypes.DelDefaultStmt p163 = new ParserTypes.DelDefaultStmt(p162, p161);
                yygotominor = p163;
                break;
            case 114:
                // Rule 114 has seven symbols and rule 115 has eleven, and both build a
                // SetPriceFactorStmt from the expressions at positions 4 and 6, or 8 and 10. Each
                // checks one coding flag of the product database. When the flag does not hold, a
                // warning is logged, but the same statement is still built, so the parse never
                // fails on this.
                ParserTypes.Expr p164 = (ParserTypes.Expr) yystack[yyidx - 3].minor;
                ParserTypes.Expr p165 = (ParserTypes.Expr) yystack[yyidx - 1].minor;
                if (yy_extra_arg.getProductDb().usesOCDRelCoding()) {
                    yygotominor = new ParserTypes.SetPriceFactorStmt(p164, p165);
                } else {
                    ILogger logger = (ILogger) Logger.get(yy_extra_arg.getApp(), LOG_FACILITY.get());
                    logger.warn("$SET_PRICING_FACTOR got wrong number of arguments", new Object[0]);
                    yygotominor = new ParserTypes.SetPriceFactorStmt(p164, p165);
                }
                break;
            case 115:
                ParserTypes.Expr p166 = (ParserTypes.Expr) yystack[yyidx - 3].minor;
                ParserTypes.Expr p167 = (ParserTypes.Expr) yystack[yyidx - 1].minor;
                if (yy_extra_arg.getProductDb().usesSAPRelCoding()) {
                    yygotominor = new ParserTypes.SetPriceFactorStmt(p166, p167);
                } else {
                    ILogger logger = (ILogger) Logger.get(yy_extra_arg.getApp(), LOG_FACILITY.get());
                    logger.warn("$SET_PRICING_FACTOR got wrong number of arguments", new Object[0]);
                    yygotominor = new ParserTypes.SetPriceFactorStmt(p166, p167);
                }
                break;
            case 116:
                ParserTypes.Table p170 = (ParserTypes.Table) yystack[yyidx - 0].minor;
                // The table statement is built by the relation from the table value.
                yygotominor = yy_extra_arg.createTableStmt(p170);
                break;
            case 117:
                Object p172 = yystack[yyidx - 2].minor;
                // A function statement without arguments, with its name at yyidx - 2. Rule 118
                // passes the argument expression found at yyidx - 1.
                ParserTypes.PFunctionStmt p119 = new ParserTypes.PFunctionStmt((String) p172, null);
                yygotominor = p119;
                break;
            case 118:
                Object p120 = yystack[yyidx - 3].minor;
                ParserTypes.Expr p121 = (ParserTypes.Expr) yystack[yyidx - 1].minor;
                ParserTypes.PFunctionStmt p122 = new ParserTypes.PFunctionStmt((String) p120, p121);
                yygotominor = p122;
                break;
            case 119:
                Object p124 = yystack[yyidx - 3].minor;
                ParserTypes.Column p125 = (ParserTypes.Column) yystack[yyidx - 1].minor;
                // Table of four symbols: the name is at position 1 and the column list (newest
                // column first) at position 3. The relation creates the table.
                yygotominor = yy_extra_arg.createTable((String) p124, p125);
                break;
            case 120:
                yygotominor = (ParserTypes.Column) yystack[yyidx - 0].minor;
                break;
            case 121:
                ParserTypes.Column p127 = (ParserTypes.Column) yystack[yyidx - 2].minor;
                ParserTypes.Column p128 = (ParserTypes.Column) yystack[yyidx - 0].minor;
                yygotominor = p128;
                p128.next = p127;
                break;
            case 122:
                Object p129 = yystack[yyidx - 2].minor;
                ParserTypes.Expr p130 = (ParserTypes.Expr) yystack[yyidx - 0].minor;
                // Columns are built from a name plus either an expression (rule 122) or a property
                // reference (rule 123). Rule 124 also takes a leading mode produced by rules 125
                // and 126.
                ParserTypes.Column p131 = new ParserTypes.Column((String) p129, p130);
                yygotominor = p131;
                break;
            case 123:
                Object p132 = yystack[yyidx - 2].minor;
                ParserTypes.PropRef p133 = (ParserTypes.PropRef) yystack[yyidx - 0].minor;
                ParserTypes.Column p134 = new ParserTypes.Column((String) p132, p133);
                yygotominor = p134;
                break;
            case 124:
                ParserTypes.ColumnMode p135 = (ParserTypes.ColumnMode) yystack[yyidx - 3].minor;
                Object p136 = yystack[yyidx - 2].minor;
                ParserTypes.PropRef p137 = (ParserTypes.PropRef) yystack[yyidx - 0].minor;
                ParserTypes.Column p138 = new ParserTypes.Column((String) p136, p137, p135);
                yygotominor = p138;
                break;
            case 125:
                yygotominor = ParserTypes.ColumnMode.In;
                break;
            case 126:
                yygotominor = ParserTypes.ColumnMode.Out;
        }

        // After the value is built, the rule's nrhs entries are dropped and the state now on top
        // decides where the lhs symbol goes. For example, rule 44 with yyidx 5 drops yyidx to 2,
        // looks up the goto from yystack[2].stateno with symbol 60, and writes the new entry into
        // slot 3.
        yyRuleInfo yyruleinfo = yy_rule_info[yyruleno];
        int yygoto = yyruleinfo.lhs;
        int yysize = yyruleinfo.nrhs;
        yyidx -= yysize;
        int yyact = yyFindReduceAction(yystack[yyidx].stateno, yygoto);
        // A goto below YYNSTATE means push. Empty rules go through yyShift, because slot yyidx + 1
        // may not exist yet and the depth limit must still be checked. Non-empty rules reuse the
        // slot they just freed. An accept code pops everything and notifies the relation.
        if (YYNSTATE > yyact) {
            if (0 != yysize) {
                ++yyidx;
                yyStackEntry yystackEntry = yystack[yyidx];
                yystackEntry.stateno = yyact;
                yystackEntry.major = yygoto;
                yystackEntry.minor = yygotominor;
            } else {
                yyShift(yyact, yygoto, yygotominor);
            }
        } else if (YY_ACCEPT_ACTION == yyact) {
            this.yyAccept();
        }

    }

    /**
     * Empties the stack and tells the relation that parsing failed. With yyidx at -1, the parse
     * loop stops and the next call starts fresh.
     */
    private void yyParseFailed() {
        ParsedRelation yy_extra_arg = this.yy_extra_arg;
        while (0 <= yyidx) {
            yyPopParserStack();
        }
        (yy_extra_arg).parseFailure();
    }

    /**
     * Reports the error to the relation. Recovery and any later failure are handled by parse
     * itself.
     */
    private void yySyntaxError(int yymajor, Object yyTOKEN) {
        ParsedRelation yy_extra_arg = this.yy_extra_arg;
        Object TOKEN = yyTOKEN;
        (yy_extra_arg).syntaxError();
    }

    /**
     * Empties the stack and tells the relation that the input was accepted, so yyidx is -1 and the
     * parser can take new input.
     */
    private void yyAccept() {
        ParsedRelation yy_extra_arg = this.yy_extra_arg;
        while (0 <= yyidx) {
            yyPopParserStack();
        }
        yy_extra_arg.parseAccept();
    }

    /**
     * Feeds one token. yymajor 0 marks end of input, and yyminor is the token's value, which
     * reduce actions cast to String, Decimal64 or Boolean depending on the rule. Callers call it
     * repeatedly with the same relation and finish with token 0. The reductions a token triggers
     * run inside the call that delivers it, as do any exceptions they throw.
     */
    void parse(int yymajor, Object yyminor, ParsedRelation extra_arg) throws OCDParseException, DataAccessException {
        int yyact;
        boolean yyendofinput = 0 == yymajor;
        boolean yyerrorhit = false;
        // Runs on the first call and after any accept, failure or overflow, putting state 0 on the
        // bottom of the stack and re-arming error reporting.
        if (0 > yyidx) {
            yyidx = 0;
            yyerrcnt = -1;
            yyStackEntry yytos = yystack[0];
            yytos.stateno = 0;
            yytos.major = 0;

        }

        this.yy_extra_arg = extra_arg;

        // Each pass performs one shift, reduce or error step. A reduction leaves yymajor
        // unchanged, so the same token is tried again against the new top state.
        do {
            yyact = yyFindShiftAction(yymajor);
            if (YYNSTATE > yyact) {
                this.yyShift(yyact, yymajor, yyminor);
                // Counting down after each shift re-enables error reports once enough tokens have
                // been accepted since the last error.
                --this.yyerrcnt;
                // At end of input, yymajor stays 0 so the loop keeps reducing until accept or
                // failure. Otherwise YYNOCODE marks the token as consumed and ends the call.
                if (yyendofinput && 0 <= this.yyidx) {
                    yymajor = 0;
                } else {
                    yymajor = YYNOCODE;
                }
            } else if (YY_ERROR_ACTION > yyact) {
                // Reduce codes map to rule numbers: 272 + r means reduce by rule r.
                this.yyReduce(yyact - YYNSTATE);
            } else if (YY_ERROR_ACTION == yyact) {
                if (0 > this.yyerrcnt) {
                    this.yySyntaxError(yymajor, yyminor);
                }

                // If the top entry is already the error symbol, the token is dropped (the else
                // branch below). Otherwise states are popped until one has an entry for the error
                // symbol, and the error symbol is pushed there as a new state.
                int yymx = this.yystack[this.yyidx].major;
                if (YYERRORSYMBOL != yymx && !yyerrorhit) {
                    // pop states until one of them can shift the error symbol
                    while (0 <= this.yyidx && YYERRORSYMBOL != yymx) {
                        yyact = yyFindReduceAction(this.yystack[this.yyidx].stateno, YYERRORSYMBOL);
                        if (YYNSTATE > yyact) {
                            break;
                        }
                        this.yyPopParserStack();
                    }
                    // Recovery gives up, and the parse fails, if the stack ran out or the error
                    // came at end of input.
                    if (0 <= this.yyidx && 0 != yymajor) {
                        if (YYERRORSYMBOL != yymx) {
                            this.yyShift(yyact, YYERRORSYMBOL, 0);
                        }
                    } else {
                        this.yyParseFailed();
                        yymajor = YYNOCODE;
                    }
                } else {
                    yymajor = YYNOCODE;
                }

                // After any error, reports are suppressed for the next shifts, and yyerrorhit
                // ensures that a second error on the same token in this call only drops the token
                // instead of recovering again.
                this.yyerrcnt = 3;
                yyerrorhit = true;
            } else {
                // The only remaining code is acceptance: the stack is cleared, the relation is
                // notified and the call ends.
                this.yyAccept();
                yymajor = YYNOCODE;
            }
        } while (YYNOCODE != yymajor && 0 <= this.yyidx);

    }

    /**
     * One row of yy_rule_info: the rule's left-hand symbol code and its count of right-hand
     * symbols.
     */
    private static class yyRuleInfo {
        int lhs;
        int nrhs;

        yyRuleInfo(int lhs, int nrhs) {
            this.lhs = lhs;
            this.nrhs = nrhs;
        }
    }

    /**
     * One stack entry: stateno is the parser state, major the symbol code that was shifted or
     * reduced to, and minor its semantic value (a token value or a ParserTypes object).
     */
    private static class yyStackEntry {
        int stateno;
        int major;
        Object minor;
    }
}
