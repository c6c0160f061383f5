/*
 * Reaches through reflection into the path builder of both update clients held by the update
 * manager and replaces its private list "replacerListSortedOnKeyLength" with a new empty
 * ArrayList. Errors are printed separately for each client and never propagated.
 */
package org.fenreto.update.lastchance;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.launcher.SecondLevelLauncher;

public class SetListToDefaultPathBuilderLastChance implements LastChanceInterface {

    @Override
    public void runInternal(Object... parameters) throws LastChanceFailedException {
        try {

            for (String fieldName : new String[] { "client", "selfUpdateClient" }) {
                try {
                    System.out.println("Try to replace: " + fieldName);
                    Field field = UpdateManager.class.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    UpdateClient client = (UpdateClient) field.get(SecondLevelLauncher.UPDATE_MANAGER);
                    // The field is declared on DefaultPathBuilder, so if pb is not one, Field.set
                    // throws IllegalArgumentException, which is caught and printed below.
                    PathBuilder pb = client.getPathBuilder();
                    Field listField = DefaultPathBuilder.class.getDeclaredField("replacerListSortedOnKeyLength");
                    listField.setAccessible(true);
                    listField.set(pb, new ArrayList());

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

}
