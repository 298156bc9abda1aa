/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.velnovel.android.mdm.service.engine.persistentStore.collapse;

class CollapseTaskBase {
}
