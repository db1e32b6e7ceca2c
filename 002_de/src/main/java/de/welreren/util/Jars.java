/*
 * Builds a jar from a collection of Class objects and a collection of resource URLs. Each class is
 * read back as its .class resource through this class's loader and stored under its package path.
 * Each URL's contents are stored at the jar root under the URL's file name. Classes are written
 * before resources, and every stream is closed in a finally block with close errors ignored.
 */
package de.welreren.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class Jars {

   public static void createJarFile(
      File aJarFile ,
      Collection aClasses ,
      Collection aResources )
      throws Exception
   {
      // All three arguments are required; empty collections are allowed and yield a jar with no
      // entries.
      if ( aJarFile == null )
         throw new IllegalArgumentException ( "file can't be null" );
      if ( aClasses == null )
         throw new IllegalArgumentException ( "classes collection can't be null" );
      if ( aResources == null )
         throw new IllegalArgumentException ( "resources collection can't be null" );

      JarOutputStream jar = null;
      try
      {
         jar = new JarOutputStream ( new FileOutputStream ( aJarFile ));

         for ( Iterator it = aClasses.iterator (); it.hasNext (); )
         {
            InputStream in = null;
            byte buffer[] = new byte[1024];

            try
            {
               // Elements must be Class objects; anything else throws ClassCastException and ends
               // the whole build.
               Class someClass = (Class) it.next ();
               String resourcePath = getResourcePath ( someClass );
               jar.putNextEntry ( new JarEntry ( resourcePath ));

               in = Jars.class.getClassLoader ().getResourceAsStream ( resourcePath );
               int bytesRead;
               while ((bytesRead = in.read(buffer)) != -1)
                  jar.write(buffer, 0, bytesRead);

            }
            finally
            {
               if ( in != null )
                  try
                  {
                     in.close ();
                  }
                  catch ( Exception e )
                  {}
            }

         }

         for ( Iterator it = aResources.iterator (); it.hasNext (); )
         {
            InputStream in = null;
            byte buffer[] = new byte[1024];

            try
            {
               URL url = (URL) it.next ();
               // Only the last path segment is kept, so two URLs ending in the same file name map
               // to one entry name, and JarOutputStream rejects the second.
               jar.putNextEntry ( new JarEntry ( new File ( url.getFile ()).getName ()));

               in = url.openStream ();
               int bytesRead;
               while ((bytesRead = in.read(buffer)) != -1)
                  jar.write(buffer, 0, bytesRead);
            }
            finally
            {
               if ( in != null )
                  try
                  {
                     in.close ();
                  }
                  catch ( Exception e )
                  {}
            }
         }
      }
      finally
      {
         if ( jar != null )
            try
            {
               jar.close ();
            }
            catch ( Exception e )
            {}
      }
   }

   /**
    * Maps de.welreren.util.Jars to de/welreren/util/Jars.class. A class without a package gives
    * just Name.class, and a nested class keeps its binary name, so a.B$C gives a/B$C.class.
    */
   private static String getResourcePath ( Class aClass )
   {
      String result = aClass.getName ();
      int idx = result.lastIndexOf ( '.' );
      if ( idx != -1 )
      {
         result = result.substring ( 0 , idx );
         result = result.replace ( '.' , '/' );
         result += ( "/" + getClassFileName ( aClass ));
      }
      else
         result = getClassFileName ( aClass );
      return result;
   }

   private static String getClassFileName ( Class aClass )
   {
      String result = aClass.getName ();
      int idx = result.lastIndexOf ( '.' );
      if ( idx != -1 )
         result = result.substring ( idx < result.length () ? idx + 1 : idx );
      return result + ".class";
   }

}
