package splg.data.falldaten;

public class Falltyp {

  public static String get(Falldaten falldaten) {
    
    String _get = falldaten.statistikfall + ":" + falldaten.behandlungsart + ":" + falldaten.tarifsystem;
    _get = _get.replace("null", "");
    if( _get.equals( "::" ) ) {
    	return "-";
    }
    return _get;
  }
}
