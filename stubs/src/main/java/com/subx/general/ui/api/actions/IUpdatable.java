// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.api.actions;

/**
 * Something that refreshes itself from the state it shows: an action re-reads its enabled state and
 * value, a panel refreshes its children.
 */
@FunctionalInterface
public interface IUpdatable
{
    void update();
}
