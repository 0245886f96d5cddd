// Stand-in for luseen's autolinklibrary AutoLinkMode (not served by the registry): the kinds of link found.
package com.luseen.autolinklibrary;

public enum AutoLinkMode { MODE_URL, MODE_CUSTOM }
