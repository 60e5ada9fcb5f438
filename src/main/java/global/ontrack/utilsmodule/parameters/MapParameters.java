package global.ontrack.utilsmodule.parameters;

/**
 * Esta clase contiene múltiples variables estáticas que ayudan al control del GoogleAPI
 * Móvil.
 */

public abstract class MapParameters {

	/**
	 * Radio ecuatorial WGS84 utilizado por GPS.<br>
	 * Dimensión: m
	 */
	public static final double WGS84_EARTH_MAJOR = 6378137;
	/**
	 * Radio polar WGS84 utilizado por GPS.<br>
	 * Dimensión: m
	 */
	public static final double WGS84_EARTH_MINOR = 6356752.314245179;
	/**
	 * Radio medio WGS84 utilizado por GPS.<br>
	 * Dimensión: m
	 */
	public static final double WGS84_MEAN_RADIUS = 6371008.771415059;
	/**
	 * Achatamiento WGS84(WGS84_ELLIPSOID) utilizado por GPS.<br>
	 * Dimensión: adimensional
	 */
	public static final double WGS84_EARTH_FLATTENING = 0.0033528106647474805;
	/**
	 * API key para desarrolladores web de Google.
	 */
	public static final String GOOGLE_BROWSER_API_KEY = "YOUR_GOOGLE_BROWSER_API_KEY";
	/**
	 * Variable que contiene la cantidad de lados del círculo que componen la región circular.
	 */
	public static final int CIRCLE_SIDES = 90;
	/**
	 * Variable que contiene el ancho, en píxeles, de la región circular.
	 */
	public static final int LINE_WIDTH = 6;
	/**
	 * Desplazamiento usado para los límites del mapa.<br>
	 * Valor: 0.007
	 */
	public static final double BOUNDS_OFFSET = 0.007;
	/**
	 * Zoom para el lugar seleccionado en la carta.
	 */
	public static final int HIGH_ZOOM = 18;
	/**
	 * Zoom para ubicación del mundo país organización.
	 */
	public static final int MEDIUM_ZOOM = 15;
	/**
	 * Duración de la transición de la cámara.
	 */
	public static final int CAMERA_ANIMATION_DURATION = 1000;
	/**
	 * Duración de la transición de la cámara en street view.
	 */
	public static final int CAMERA_STREET_VIEW_ANIMATION_DURATION = 500;

	/**
	 * Cantidad de puntos en donde se dibujará la polilínea.
	 */
	public static final int POINTS_QUANTITY = 150;
	/**
	 * Grado tilt de street view.
	 */
	public static final float TILT = 60f;
	/**
	 * Grado tilt para una vista de mapa.
	 */
	public static final float NO_TILT = 0f;
}
