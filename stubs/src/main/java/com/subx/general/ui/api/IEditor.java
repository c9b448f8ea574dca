// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api;

/**
 * Something that edits a value in place and can be told to finish, keeping what was typed so far.
 * A component under edit names its editor in the client property "CurrentEditor".
 */
public interface IEditor {

    void stopEditing();
}
