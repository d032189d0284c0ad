/*
 * Groups fixed int ids into thirty-four shared arrays and pairs them with int constants naming
 * positions inside those arrays, so a reader fetches one id as, for example,
 * thirteenthStyleable[thirteenthStyleableIndex1]. Nothing ties an index constant to its array
 * except the matching name prefix, so every index must stay below its array's length and must be
 * updated by hand whenever an array's entries move. Each array lists its ids in ascending order,
 * and the same id can sit at different positions in different arrays.
 */
package resources;

/**
 * Only static members: final on an array field fixes the reference, not the elements, so any code
 * can overwrite an entry and every reader of that array sees the change; treat the contents as
 * read-only.
 */
public final class StyleableResourceIds {
   /** Begin array resource ids */
   public static final int[] firstStyleable = { 0x7f030046, 0x7f03004d, 0x7f03004e, 0x7f030125, 0x7f030126, 0x7f030127, 0x7f030128, 0x7f030129, 0x7f03012a, 0x7f030153, 0x7f030165, 0x7f030166, 0x7f030186, 0x7f0301fd, 0x7f030205, 0x7f03020b, 0x7f03020c, 0x7f030210, 0x7f03021b, 0x7f030231, 0x7f0302a7, 0x7f030321, 0x7f030352, 0x7f03035a, 0x7f03035b, 0x7f0303c8, 0x7f0303cc, 0x7f030443, 0x7f030451 };
   /**
    * Holds one entry, so secondStyleableIndex0 is the only position it accepts; any other index
    * throws ArrayIndexOutOfBoundsException.
    */
   public static final int[] secondStyleable = { 0x010100b3 };
   public static final int[] thirdStyleable = { 0x0101013f };
   /**
    * Empty: no index is valid, so reading any position throws ArrayIndexOutOfBoundsException,
    * while looping over it does nothing.
    */
   public static final int[] fourthStyleable = {};
   /**
    * Six entries, five of which also appear in firstStyleable at other positions; for example
    * 0x7f0301fd sits at position 3 here and 13 there, so fifthStyleableIndex3 and
    * firstStyleableIndex13 name the same id and neither gives that id when used on the other
    * array.
    */
   public static final int[] fifthStyleable = { 0x7f030046, 0x7f03004d, 0x7f0300d3, 0x7f0301fd, 0x7f0303cc, 0x7f030451 };
   public static final int[] sixthStyleable = { 0x7f0301a1, 0x7f030221 };
   /**
    * Eight entries, each named by one of seventhStyleableIndex0 to 7.
    */
   public static final int[] seventhStyleable = { 0x010100f2, 0x7f03008e, 0x7f030091, 0x7f03029c, 0x7f03029d, 0x7f03031d, 0x7f030391, 0x7f030399 };
   /**
    * Empty like fourthStyleable, so it has no valid position.
    */
   public static final int[] eighthStyleable = {};
   public static final int[] ninthStyleable = { 0x01010119, 0x7f0303aa, 0x7f030440, 0x7f030441 };
   public static final int[] tenthStyleable = { 0x01010142, 0x7f03043a, 0x7f03043b, 0x7f03043c };
   /**
    * Seven entries, each named by one of eleventhStyleableIndex0 to 6.
    */
   public static final int[] eleventhStyleable = { 0x01010034, 0x0101016d, 0x0101016e, 0x0101016f, 0x01010170, 0x01010392, 0x01010393 };
   /**
    * Twenty-two entries (positions 0 to 21); the index constants cover positions 1 to 15, 18 and
    * 19, so the first entry and the last two have no named position.
    */
   public static final int[] twelfthStyleable = { 0x01010034, 0x7f03003f, 0x7f030040, 0x7f030041, 0x7f030042, 0x7f030043, 0x7f030172, 0x7f030173, 0x7f030174, 0x7f030175, 0x7f030177, 0x7f030178, 0x7f030179, 0x7f03017a, 0x7f03018a, 0x7f0301c4, 0x7f0301e8, 0x7f0301f1, 0x7f03024d, 0x7f030295, 0x7f0303f6, 0x7f030427 };
   /**
    * 127 entries, counted as 2 leading 0x0101 ids plus 125 0x7f03 ids, so valid positions run 0 to
    * 126; thirteenthStyleableIndex126 reaches the final entry, and inserting an id anywhere before
    * it would shift that and every later named position by one.
    */
   public static final int[] thirteenthStyleable = { 0x01010057, 0x010100ae, 0x7f030000, 0x7f030001, 0x7f030002, 0x7f030003, 0x7f030004, 0x7f030005, 0x7f030006, 0x7f030007, 0x7f030008, 0x7f030009, 0x7f03000a, 0x7f03000b, 0x7f03000c, 0x7f03000e, 0x7f03000f, 0x7f030010, 0x7f030011, 0x7f030012, 0x7f030013, 0x7f030014, 0x7f030015, 0x7f030016, 0x7f030017, 0x7f030018, 0x7f030019, 0x7f03001a, 0x7f03001b, 0x7f03001c, 0x7f03001d, 0x7f03001e, 0x7f03001f, 0x7f030020, 0x7f030026, 0x7f030029, 0x7f03002a, 0x7f03002b, 0x7f03002c, 0x7f03003d, 0x7f030073, 0x7f030086, 0x7f030087, 0x7f030088, 0x7f030089, 0x7f03008a, 0x7f030092, 0x7f030093, 0x7f0300a4, 0x7f0300af, 0x7f0300e0, 0x7f0300e1, 0x7f0300e2, 0x7f0300e4, 0x7f0300e5, 0x7f0300e6, 0x7f0300e7, 0x7f030100, 0x7f030102, 0x7f030117, 0x7f030134, 0x7f030162, 0x7f030163, 0x7f030164, 0x7f030168, 0x7f03016d, 0x7f03017f, 0x7f030180, 0x7f030183, 0x7f030184, 0x7f030185, 0x7f03020b, 0x7f030219, 0x7f030298, 0x7f030299, 0x7f03029a, 0x7f03029b, 0x7f03029e, 0x7f03029f, 0x7f0302a0, 0x7f0302a1, 0x7f0302a2, 0x7f0302a3, 0x7f0302a4, 0x7f0302a5, 0x7f0302a6, 0x7f03033b, 0x7f03033c, 0x7f03033d, 0x7f030351, 0x7f030353, 0x7f03035f, 0x7f030361, 0x7f030362, 0x7f030363, 0x7f030375, 0x7f030378, 0x7f030379, 0x7f03037a, 0x7f0303a3, 0x7f0303a4, 0x7f0303d3, 0x7f03040d, 0x7f03040f, 0x7f030410, 0x7f030411, 0x7f030413, 0x7f030414, 0x7f030415, 0x7f030416, 0x7f03041c, 0x7f03041d, 0x7f030454, 0x7f030455, 0x7f030457, 0x7f030458, 0x7f03047a, 0x7f030483, 0x7f030484, 0x7f030485, 0x7f030486, 0x7f030487, 0x7f030488, 0x7f030489, 0x7f03048a, 0x7f03048b, 0x7f03048c };
   public static final int[] fourteenthStyleable = { 0x7f03002d };
   public static final int[] fifteenthStyleable = { 0x01010108, 0x7f0300a1, 0x7f0300a2, 0x7f0300a3 };
   public static final int[] sixteenthStyleable = { 0x01010107, 0x7f03008b, 0x7f030094, 0x7f030095 };
   public static final int[] seventeenthStyleable = { 0x7f030039, 0x7f03003a, 0x7f030062, 0x7f0300df, 0x7f030176, 0x7f0301f7, 0x7f0303a2, 0x7f03042a };
   /**
    * Nine entries, each named by one of eighteenthStyleableIndex0 to 8.
    */
   public static final int[] eighteenthStyleable = { 0x010100af, 0x010100c4, 0x01010126, 0x01010127, 0x01010128, 0x7f030166, 0x7f03016b, 0x7f0302e8, 0x7f03038d };
   public static final int[] nineteenthStyleable = { 0x010100b3, 0x010100f4, 0x010100f5, 0x01010181 };
   public static final int[] twentiethStyleable = { 0x010102ac, 0x010102ad };
   /**
    * Six entries, each named by one of twentyFirstStyleableIndex0 to 5.
    */
   public static final int[] twentyFirstStyleable = { 0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df, 0x010101e0 };
   /**
    * Twenty-three entries, and every position from 0 to 22 has its own twentySecondStyleableIndex
    * constant, so adding or removing any entry moves at least one named position.
    */
   public static final int[] twentySecondStyleable = { 0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 0x01010194, 0x010101de, 0x010101df, 0x010101e1, 0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5, 0x0101026f, 0x7f03000d, 0x7f030021, 0x7f030023, 0x7f03002f, 0x7f030124, 0x7f030216, 0x7f030217, 0x7f030328, 0x7f03038b, 0x7f03045a };
   public static final int[] twentyThirdStyleable = { 0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e, 0x0101012f, 0x01010130, 0x01010131, 0x7f030357, 0x7f0303c2 };
   public static final int[] twentyFourthStyleable = { 0x01010176, 0x010102c9, 0x7f030330 };
   public static final int[] twentyFifthStyleable = { 0x7f0303b4 };
   public static final int[] twentySixthStyleable = { 0x7f030332, 0x7f030339 };
   public static final int[] twentySeventhStyleable = { 0x01010034, 0x010100da, 0x0101011f, 0x0101014f, 0x01010150, 0x01010220, 0x01010264, 0x7f030032, 0x7f030033, 0x7f03003e, 0x7f030045, 0x7f03004f, 0x7f0300cc, 0x7f03011c, 0x7f03015c, 0x7f0301f9, 0x7f0301fc, 0x7f030204, 0x7f030218, 0x7f03024f, 0x7f03035c, 0x7f03035d, 0x7f030372, 0x7f030373, 0x7f030374, 0x7f0303c7, 0x7f0303d0, 0x7f030475, 0x7f03047c };
   /**
    * Five entries, all named by twentyEighthStyleableIndex0 to 4; its last id, 0x7f030352, is also
    * at position 22 of firstStyleable and 17 of thirtyFirstStyleable, which shows why an index
    * must be used only with its own array.
    */
   public static final int[] twentyEighthStyleable = { 0x010100b2, 0x01010176, 0x0101017b, 0x01010262, 0x7f030352 };
   public static final int[] twentyNinthStyleable = { 0x01010124, 0x01010125, 0x01010142, 0x7f030390, 0x7f0303a9, 0x7f0303d1, 0x7f0303d2, 0x7f0303d4, 0x7f030434, 0x7f030435, 0x7f030436, 0x7f03045f, 0x7f030469, 0x7f03046a };
   /**
    * Sixteen entries; the named positions are 0, 1, 2 and 10 to 15, leaving 3 to 9 without a
    * constant.
    */
   public static final int[] thirtiethStyleable = { 0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x0101009a, 0x0101009b, 0x01010161, 0x01010162, 0x01010163, 0x01010164, 0x010103ac, 0x01010585, 0x7f0301e8, 0x7f0301f1, 0x7f0303f6, 0x7f030427 };
   /**
    * Thirty entries, positions 0 to 29; every position except 1 has a thirtyFirstStyleableIndex
    * constant, and 29 is the last valid one.
    */
   public static final int[] thirtyFirstStyleable = { 0x010100af, 0x01010140, 0x7f03008c, 0x7f0300d4, 0x7f0300d5, 0x7f030125, 0x7f030126, 0x7f030127, 0x7f030128, 0x7f030129, 0x7f03012a, 0x7f0302a7, 0x7f0302a9, 0x7f0302e0, 0x7f0302e9, 0x7f03031e, 0x7f03031f, 0x7f030352, 0x7f0303c8, 0x7f0303ca, 0x7f0303cb, 0x7f030443, 0x7f030447, 0x7f030448, 0x7f030449, 0x7f03044a, 0x7f03044b, 0x7f03044c, 0x7f03044e, 0x7f03044f };
   public static final int[] thirtySecondStyleable = { 0x01010000, 0x010100da, 0x7f030334, 0x7f030337, 0x7f030429 };
   public static final int[] thirtyThirdStyleable = { 0x010100d4, 0x7f03004f, 0x7f030050 };
   public static final int[] thirtyFourthStyleable = { 0x010100d0, 0x010100f2, 0x010100f3 };
   /** End array resource ids */

   /** Begin attribute indexes: each one is a position within the array of the same prefix */
   public static final int fifthStyleableIndex2 = 2;
   /**
    * Index constants are interleaved across arrays rather than grouped, and each value equals the
    * number in its own name; as compile-time constants they are copied into calling classes, so a
    * changed value takes effect there only after those classes are recompiled.
    */
   public static final int thirteenthStyleableIndex1 = 1;
   public static final int twentySecondStyleableIndex4 = 4;
   public static final int twentyEighthStyleableIndex2 = 2;
   public static final int thirtyFourthStyleableIndex0 = 0;
   public static final int fifthStyleableIndex3 = 3;
   public static final int thirteenthStyleableIndex86 = 86;
   public static final int twentySecondStyleableIndex5 = 5;
   public static final int twentyEighthStyleableIndex3 = 3;
   public static final int thirtyFourthStyleableIndex1 = 1;
   public static final int fifthStyleableIndex4 = 4;
   /**
    * Begins the run thirteenthStyleableIndex116 to 126 declared across the lines below, which
    * together name the last eleven entries of thirteenthStyleable.
    */
   public static final int thirteenthStyleableIndex116 = 116;
   public static final int twentySecondStyleableIndex6 = 6;
   public static final int twentyEighthStyleableIndex4 = 4;
   public static final int thirtyFourthStyleableIndex2 = 2;
   public static final int fifthStyleableIndex5 = 5;
   public static final int thirteenthStyleableIndex117 = 117;
   public static final int twentySecondStyleableIndex7 = 7;
   public static final int thirteenthStyleableIndex118 = 118;
   public static final int twentySecondStyleableIndex8 = 8;
   public static final int thirteenthStyleableIndex119 = 119;
   public static final int twentySecondStyleableIndex9 = 9;
   public static final int thirtiethStyleableIndex0 = 0;
   public static final int seventhStyleableIndex0 = 0;
   public static final int thirteenthStyleableIndex120 = 120;
   public static final int twentySecondStyleableIndex10 = 10;
   public static final int thirtiethStyleableIndex1 = 1;
   public static final int seventhStyleableIndex1 = 1;
   public static final int thirteenthStyleableIndex121 = 121;
   public static final int twentySecondStyleableIndex11 = 11;
   public static final int thirtiethStyleableIndex2 = 2;
   public static final int seventhStyleableIndex2 = 2;
   public static final int thirteenthStyleableIndex122 = 122;
   public static final int twentySecondStyleableIndex12 = 12;
   public static final int thirtiethStyleableIndex10 = 10;
   public static final int seventhStyleableIndex3 = 3;
   public static final int thirteenthStyleableIndex123 = 123;
   public static final int twentySecondStyleableIndex13 = 13;
   public static final int thirtiethStyleableIndex11 = 11;
   public static final int seventhStyleableIndex4 = 4;
   public static final int thirteenthStyleableIndex124 = 124;
   public static final int twentySecondStyleableIndex14 = 14;
   public static final int thirtiethStyleableIndex12 = 12;
   public static final int seventhStyleableIndex5 = 5;
   public static final int thirteenthStyleableIndex125 = 125;
   public static final int twentySecondStyleableIndex15 = 15;
   public static final int thirtiethStyleableIndex13 = 13;
   public static final int seventhStyleableIndex6 = 6;
   /**
    * The highest valid thirteenthStyleable position: 127 entries minus one.
    */
   public static final int thirteenthStyleableIndex126 = 126;
   public static final int twentySecondStyleableIndex16 = 16;
   public static final int thirtiethStyleableIndex14 = 14;
   public static final int seventhStyleableIndex7 = 7;
   public static final int twentySecondStyleableIndex17 = 17;
   public static final int thirtiethStyleableIndex15 = 15;
   public static final int fourteenthStyleableIndex0 = 0;
   public static final int twentySecondStyleableIndex18 = 18;
   public static final int twentySecondStyleableIndex19 = 19;
   public static final int thirtyFirstStyleableIndex0 = 0;
   /**
    * ninthStyleable has four entries, but its named positions start at 1 and run to 3; position 0
    * has no constant.
    */
   public static final int ninthStyleableIndex1 = 1;
   public static final int fifteenthStyleableIndex0 = 0;
   public static final int twentySecondStyleableIndex20 = 20;
   public static final int thirtyFirstStyleableIndex2 = 2;
   public static final int ninthStyleableIndex2 = 2;
   public static final int fifteenthStyleableIndex1 = 1;
   public static final int twentySecondStyleableIndex21 = 21;
   public static final int thirtyFirstStyleableIndex3 = 3;
   public static final int ninthStyleableIndex3 = 3;
   public static final int fifteenthStyleableIndex2 = 2;
   /**
    * Last valid position of the 23-entry twentySecondStyleable.
    */
   public static final int twentySecondStyleableIndex22 = 22;
   public static final int thirtyFirstStyleableIndex4 = 4;
   public static final int fifteenthStyleableIndex3 = 3;
   public static final int thirtyFirstStyleableIndex5 = 5;
   public static final int tenthStyleableIndex0 = 0;
   /**
    * twentyThirdStyleable has nine entries; only positions 1, 5, 7 and 8 are named, and 8 is its
    * last entry.
    */
   public static final int twentyThirdStyleableIndex1 = 1;
   public static final int thirtyFirstStyleableIndex6 = 6;
   public static final int tenthStyleableIndex1 = 1;
   public static final int sixteenthStyleableIndex0 = 0;
   public static final int twentyThirdStyleableIndex5 = 5;
   public static final int thirtyFirstStyleableIndex7 = 7;
   public static final int tenthStyleableIndex2 = 2;
   public static final int sixteenthStyleableIndex1 = 1;
   public static final int twentyThirdStyleableIndex7 = 7;
   public static final int thirtyFirstStyleableIndex8 = 8;
   public static final int tenthStyleableIndex3 = 3;
   public static final int sixteenthStyleableIndex2 = 2;
   public static final int twentyThirdStyleableIndex8 = 8;
   public static final int thirtyFirstStyleableIndex9 = 9;
   public static final int sixteenthStyleableIndex3 = 3;
   public static final int thirtyFirstStyleableIndex10 = 10;
   public static final int eleventhStyleableIndex0 = 0;
   /**
    * twentyFourthStyleable has three entries; this and twentyFourthStyleableIndex2 name the first
    * and last, skipping the middle one.
    */
   public static final int twentyFourthStyleableIndex0 = 0;
   public static final int thirtyFirstStyleableIndex11 = 11;

   public static final int eleventhStyleableIndex1 = 1;
   public static final int twentyFourthStyleableIndex2 = 2;
   public static final int thirtyFirstStyleableIndex12 = 12;
   /**
    * firstStyleable, declared above, has 29 entries; its eighteen named positions run from 0 to
    * 28, with gaps at 4 to 6, 8, 11, 16, 18, 19, 21, 23 and 24.
    */
   public static final int firstStyleableIndex0 = 0;
   public static final int eleventhStyleableIndex2 = 2;
   public static final int eighteenthStyleableIndex0 = 0;
   public static final int thirtyFirstStyleableIndex13 = 13;
   public static final int firstStyleableIndex1 = 1;
   public static final int eleventhStyleableIndex3 = 3;
   public static final int eighteenthStyleableIndex1 = 1;
   public static final int thirtyFirstStyleableIndex14 = 14;
   public static final int firstStyleableIndex2 = 2;
   public static final int eleventhStyleableIndex4 = 4;
   public static final int eighteenthStyleableIndex2 = 2;
   public static final int twentySixthStyleableIndex0 = 0;
   public static final int thirtyFirstStyleableIndex15 = 15;
   public static final int firstStyleableIndex3 = 3;
   public static final int eleventhStyleableIndex5 = 5;
   public static final int eighteenthStyleableIndex3 = 3;
   public static final int twentySixthStyleableIndex1 = 1;
   public static final int thirtyFirstStyleableIndex16 = 16;
   public static final int firstStyleableIndex7 = 7;
   public static final int eleventhStyleableIndex6 = 6;
   public static final int eighteenthStyleableIndex4 = 4;
   public static final int thirtyFirstStyleableIndex17 = 17;
   public static final int firstStyleableIndex9 = 9;
   public static final int eighteenthStyleableIndex5 = 5;
   /**
    * twentySeventhStyleable has 29 entries; its named positions start at 1, never 0, and end at
    * 28, its last.
    */
   public static final int twentySeventhStyleableIndex1 = 1;
   public static final int thirtyFirstStyleableIndex18 = 18;
   public static final int firstStyleableIndex10 = 10;
   public static final int twelfthStyleableIndex1 = 1;
   public static final int eighteenthStyleableIndex6 = 6;
   public static final int twentySeventhStyleableIndex2 = 2;
   public static final int thirtyFirstStyleableIndex19 = 19;
   public static final int firstStyleableIndex12 = 12;
   public static final int twelfthStyleableIndex2 = 2;
   public static final int eighteenthStyleableIndex7 = 7;
   public static final int twentySeventhStyleableIndex5 = 5;
   public static final int thirtyFirstStyleableIndex20 = 20;
   public static final int firstStyleableIndex13 = 13;
   public static final int twelfthStyleableIndex3 = 3;
   public static final int eighteenthStyleableIndex8 = 8;
   public static final int twentySeventhStyleableIndex6 = 6;
   public static final int thirtyFirstStyleableIndex21 = 21;
   public static final int firstStyleableIndex14 = 14;
   public static final int twelfthStyleableIndex4 = 4;
   public static final int twentySeventhStyleableIndex12 = 12;
   public static final int thirtyFirstStyleableIndex22 = 22;
   public static final int firstStyleableIndex15 = 15;
   public static final int twelfthStyleableIndex5 = 5;
   public static final int twentySeventhStyleableIndex13 = 13;
   public static final int thirtyFirstStyleableIndex23 = 23;
   public static final int firstStyleableIndex17 = 17;
   public static final int twelfthStyleableIndex6 = 6;
   public static final int twentiethStyleableIndex0 = 0;
   public static final int twentySeventhStyleableIndex14 = 14;
   public static final int thirtyFirstStyleableIndex24 = 24;
   public static final int firstStyleableIndex20 = 20;
   public static final int twelfthStyleableIndex7 = 7;
   public static final int twentiethStyleableIndex1 = 1;
   public static final int twentySeventhStyleableIndex15 = 15;
   public static final int thirtyFirstStyleableIndex25 = 25;
   public static final int firstStyleableIndex22 = 22;
   public static final int twelfthStyleableIndex8 = 8;
   public static final int twentySeventhStyleableIndex18 = 18;
   public static final int thirtyFirstStyleableIndex26 = 26;
   public static final int firstStyleableIndex25 = 25;
   public static final int twelfthStyleableIndex9 = 9;
   public static final int twentyFirstStyleableIndex0 = 0;
   public static final int twentySeventhStyleableIndex19 = 19;
   public static final int thirtyFirstStyleableIndex27 = 27;
   public static final int firstStyleableIndex26 = 26;
   public static final int twelfthStyleableIndex10 = 10;
   public static final int twentyFirstStyleableIndex1 = 1;
   public static final int twentySeventhStyleableIndex20 = 20;
   public static final int thirtyFirstStyleableIndex28 = 28;
   public static final int firstStyleableIndex27 = 27;
   public static final int twelfthStyleableIndex11 = 11;
   public static final int twentyFirstStyleableIndex2 = 2;
   public static final int twentySeventhStyleableIndex21 = 21;
   /**
    * Last valid position of the 30-entry thirtyFirstStyleable.
    */
   public static final int thirtyFirstStyleableIndex29 = 29;
   /**
    * Last valid position of the 29-entry firstStyleable; a larger value would throw when used.
    */
   public static final int firstStyleableIndex28 = 28;
   public static final int twelfthStyleableIndex12 = 12;
   public static final int twentyFirstStyleableIndex3 = 3;
   public static final int twentySeventhStyleableIndex22 = 22;
   public static final int twelfthStyleableIndex13 = 13;
   public static final int twentyFirstStyleableIndex4 = 4;
   public static final int twentySeventhStyleableIndex23 = 23;
   /**
    * thirtySecondStyleable has five entries; only its first (this) and its last
    * (thirtySecondStyleableIndex4) are named.
    */
   public static final int thirtySecondStyleableIndex0 = 0;
   public static final int secondStyleableIndex0 = 0;
   public static final int twelfthStyleableIndex14 = 14;
   public static final int twentyFirstStyleableIndex5 = 5;
   public static final int twentySeventhStyleableIndex25 = 25;
   public static final int thirtySecondStyleableIndex4 = 4;
   public static final int twelfthStyleableIndex15 = 15;
   public static final int twentySeventhStyleableIndex26 = 26;
   /**
    * thirdStyleable holds a single id, so 0 is its only valid position.
    */
   public static final int thirdStyleableIndex0 = 0;
   public static final int twelfthStyleableIndex18 = 18;
   public static final int twentySecondStyleableIndex0 = 0;
   public static final int twentySeventhStyleableIndex28 = 28;
   public static final int thirtyThirdStyleableIndex0 = 0;
   public static final int twelfthStyleableIndex19 = 19;
   public static final int twentySecondStyleableIndex1 = 1;
   public static final int thirtyThirdStyleableIndex1 = 1;
   public static final int twentySecondStyleableIndex2 = 2;
   public static final int twentyEighthStyleableIndex0 = 0;
   public static final int thirtyThirdStyleableIndex2 = 2;
   /**
    * Together with fifthStyleableIndex2 to 5, this names every fifthStyleable position except 1.
    */
   public static final int fifthStyleableIndex0 = 0;
   public static final int thirteenthStyleableIndex0 = 0;
   public static final int twentySecondStyleableIndex3 = 3;
   /**
    * Completes twentyEighthStyleableIndex0 to 4, one constant per entry of that five-entry array.
    */
   public static final int twentyEighthStyleableIndex1 = 1;
   /** End attribute indexes */
}
