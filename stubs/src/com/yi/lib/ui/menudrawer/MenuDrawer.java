// Stand-in for the outside library's menu drawer: the type only, as MainActivity declares a field
// of it and never uses it.
package com.yi.lib.ui.menudrawer;

/**
 * The menu drawer type.
 */
public class MenuDrawer {
}
