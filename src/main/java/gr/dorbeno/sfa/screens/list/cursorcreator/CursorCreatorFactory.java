/*
 * Picks the memory-copying creator when inMemory is true, otherwise the one that returns the
 * database cursor directly.
 */
package gr.dorbeno.sfa.screens.list.cursorcreator;

public class CursorCreatorFactory {
   public static CursorCreator getCreator(boolean inMemory) {
      if (inMemory) {
         return new MemoryCursorCreator();
      }
      return new DBCursorCreator();
   }
}
