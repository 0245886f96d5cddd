// Stand-in for luseen's autolinklibrary AutoLinkOnClickListener (not served by the registry).
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
