/*
 * Builds the process-wide user-service synchronizer on the first request and returns that same
 * instance afterwards. Two configuration properties choose the source for users and for policies,
 * either the local file-system handler or the spooler's LDAP service, and both default to local.
 * The chosen sources and the spooler's user service go to UserServiceSynchronizerImpl, which is
 * started before it is stored.
 */
package de.welreren.spooler.user;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

public class UserServiceSynchronizerFactory 
{
   /**
    * Stays null until a build completes; if construction or start throws, it is still null and the
    * next call tries again.
    */
   private static UserServiceSynchronizer INSTANCE = null;
   
   public synchronized static UserServiceSynchronizer getInstance() throws Exception
   {
      if(INSTANCE == null)
      {
         /** importer */
         UsersImportExportHandler users = null;
         // Lower-casing lets values such as LDAP or Local through; any other value fails with a
         // RuntimeException before anything is stored.
         String usersSyncType = Config.getProperty( "spooler.user-service.users-synchronization", "local" ).toLowerCase();
         switch( usersSyncType )
         {
            case "local":
               users = createFileSystemHandler();
               break;
            case "ldap":
               users = Spooler.getSpoolerInstance().getLdapService();
               break;
            default:
               throw new RuntimeException("unknown spooler.user-service.users-synchronization type["+usersSyncType+"], 'local' or 'ldap' required");
         }
         
         PoliciesImportHandler policies = null;
         String policiesSyncType = Config.getProperty( "spooler.user-service.policies-synchronization", "local" ).toLowerCase();
         switch( policiesSyncType )
         {
            case "local":
               // When users already come from the file system, that same handler object also
               // serves policies instead of a second handler over the same directory.
               if( users instanceof FileSystemUsersPoliciesHandler )
                  policies = (FileSystemUsersPoliciesHandler)users;
               else
                  policies = createFileSystemHandler();
               break;
            case "ldap":
               policies = Spooler.getSpoolerInstance().getLdapService();
               break;
            default:
               throw new RuntimeException("unknown spooler.user-service.policies-synchronization type["+policiesSyncType+"], 'local' or 'ldap' required");
         }
         
         /** synchronizer */
         INSTANCE = new UserServiceSynchronizerImpl(
            users,
            policies,
            Spooler.getSpoolerInstance().getUserService()
         ).start();
      }
      return INSTANCE;
   }
   
   private static FileSystemUsersPoliciesHandler createFileSystemHandler()
   {
      // Points at the config directory the server uses (-configdir, else "etc" under
      // Config.SystemDir), where users/spooler.users and users/spooler.policy lie.
      return new FileSystemUsersPoliciesHandler( Spooler.getSpoolerInstance().getConfig().getConfigDirectory().toFile() );
   }
}
