package tenet.lib.tv.types;

import tenet.lib.base.types.BaseIdNamed;

/**
 * #####################################################################################
 * class Lang
 */
public class Lang extends BaseIdNamed<Lang>{

}// class Lang
