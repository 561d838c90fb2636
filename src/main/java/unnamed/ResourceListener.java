package unnamed;

/**
 * Allow to listen to any resource loading progress
 * and unknown (additional) resources loading.
 */
public interface ResourceListener
{
   /**
    * If not performed by ResourceManager, load any additional resource 
    * and return it as an Object. To get it, call ResourceManager.getResource()
    */
   Object loadUnknownResource(short poolID, String resourceID, String resourceType, String resourceData, String additionalData);
         
   /**
    * Reports loading progress, in percent, or an error.
    */
   void onResourcesLoadingProgress(short poolID, short percent, String errorStr);
}
