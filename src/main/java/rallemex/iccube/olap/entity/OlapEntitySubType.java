/*
 * Enumerates entity sub-types, each with a short code; CALCULATED ("CA") is the only one.
 * valueOfShortName scans all values and throws IllegalArgumentException for any unknown code, such
 * as "XX".
 */
package rallemex.iccube.olap.entity;

public enum OlapEntitySubType
{
  CALCULATED( "CA" ) // calculated cell
  ;

  private final String shortName;

  OlapEntitySubType( String shortName )
  {
    this.shortName = shortName;
  }

  public String getShortName()
  {
    return shortName;
  }

  public static OlapEntitySubType valueOfShortName( String shortNAme )
  {
    for ( OlapEntitySubType entityType : values() )
    {
      if ( entityType.getShortName().equals( shortNAme ) )
      {
        return entityType;
      }
    }
    throw new IllegalArgumentException( "No OlapEntityType for [" + shortNAme + "]" );
  }
}
