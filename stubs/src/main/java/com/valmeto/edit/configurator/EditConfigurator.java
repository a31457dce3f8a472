// Stand-in for the edit framework's configurator, which callers may look up in the service registry; nothing of it is used.
package com.valmeto.edit.configurator;

public class EditConfigurator {
}
