// Stand-in for pchmn's MaterialChipsInput ChipInterface (not served by any registry): what a chip shows (label) and carries (info).
package com.pchmn.materialchips.model;

public interface ChipInterface {

    String getLabel();

    String getInfo();
}
