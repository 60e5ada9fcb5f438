/*
 * Holds the string field names the app uses to read and write JSON, plus one separator string, as
 * public compile-time constants grouped under headings by record kind. The class has no methods
 * and no mutable state; callers reference a constant instead of typing the literal, so each field
 * name is spelled in one place. Many constants share a literal, such as "id", "name" or "date", so
 * the prefix of the constant, not its text, shows which record a key is meant for. Because the
 * values are literals, the compiler copies them into every class that uses them.
 */
package co.pellavio.ontracktrackables.parameters;

/**
 * Every member is public static final with a literal or constant initializer, so Java inlines the
 * values into the classes that read them at compile time; after changing a value here, those
 * classes must be recompiled too, or they keep using the old key.
 */
public class JSONParameters {

    /**
     * Three colons, kept apart from the JSON keys; code that joins values with it and later splits
     * them must use this same constant on both sides. A part that itself contains ":::" splits
     * into extra pieces, so joining "a" with "b:::c" reads back as three parts, not two.
     */
    public static final String SEPARATOR = ":::";

    //COMMON
    public static final String PERSON_KEY = "person";
    public static final String PERSON_PERSON_ID_KEY = "person_id";
    public static final String PERSON_ADDRESS_KEY = "address";
    public static final String PERSON_NEIGHBORHOOD_KEY = "neighborhood";
    public static final String PERSON_MOBILE_PHONE_KEY = "mobile_phone";
    public static final String PERSON_COUNTRY_KEY = "country";
    public static final String PERSON_CITY_KEY = "city";
    public static final String USER_PERSON_KEY = "person";
    /**
     * These five USER_* keys are defined from the PERSON_* keys rather than as their own literals,
     * so renaming a PERSON_* value renames the matching USER_* value with it and the two sets stay
     * equal.
     */
    public static final String USER_ADDRESS_KEY = PERSON_ADDRESS_KEY;
    public static final String USER_NEIGHBORHOOD_KEY = PERSON_NEIGHBORHOOD_KEY;
    public static final String USER_MOBILE_PHONE_KEY = PERSON_MOBILE_PHONE_KEY;
    public static final String USER_COUNTRY_KEY = PERSON_COUNTRY_KEY;
    public static final String USER_CITY_KEY = PERSON_CITY_KEY;

    /**
     * "versions" differs from VERSION_KEY ("version") further down only by the trailing "s";
     * picking the wrong one looks up a different field.
     */
    public static final String VERSIONS_KEY = "versions";

    //USER
    public static final String USER_ID_KEY = "id";
    public static final String USER_DRIVER_KEY = "driver";
    public static final String USER_ASSISTANT_KEY = "assistant";
    public static final String USER_FIRST_NAME_KEY = "first_name";
    public static final String USER_LAST_NAME_KEY = "last_name";
    public static final String USER_EMAIL_KEY = "email";
    public static final String USER_TOKEN_KEY = "token";
    public static final String USER_IMAGE_KEY = "image";
    public static final String USER_FK_PERSON_ROLE_KEY = "fk_person_role";
    /**
     * The name speaks of unread announcements, but the key sent and read is "new_announcements";
     * the value, not the name, is what must match the field.
     */
    public static final String USER_UNREAD_ANNOUNCEMENTS_KEY = "new_announcements";

    //ORGANIZATION
    public static final String ORGANIZATION_ID_KEY = "id";
    /**
     * A different field from ORGANIZATION_ID_KEY above: "id_organization" versus "id", so swapping
     * the two reads the wrong value or none.
     */
    public static final String ORGANIZATION_ID_ORGANIZATION_KEY = "id_organization";
    public static final String ORGANIZATION_ADDRESS_KEY = "address";
    public static final String ORGANIZATION_EMAIL_KEY = "email";
    public static final String ORGANIZATION_MOBILE_PHONE_KEY = "mobile_phone";
    public static final String ORGANIZATION_LOCAL_PHONE_KEY = "local_phone";
    public static final String ORGANIZATION_CITY_KEY = "city";
    public static final String ORGANIZATION_COUNTRY_KEY = "country";
    public static final String ORGANIZATION_DESCRIPTION_KEY = "description";
    public static final String ORGANIZATION_NAME_KEY = "name";
    public static final String ORGANIZATION_TYPE_KEY = "type";
    public static final String ORGANIZATION_FK_ORGANIZATION_KEY = "fk_organization";
    public static final String ORGANIZATION_ROLE_KEY = "role";
    public static final String ORGANIZATION_IMAGE_KEY = "image";
    /**
     * These keys only name the organization's flag fields; how their values are typed, or what
     * happens when one is absent, is decided by the code that reads them.
     */
    public static final String ORGANIZATION_SHOW_C19_KEY = "show_c19";
    public static final String ORGANIZATION_PUBLIC_ROUTE_SCHEDULES_KEY = "public_route_schedules";
    public static final String ORGANIZATION_ESTIMATED_TIMES_ENABLED_KEY = "estimated_times_enabled";
    public static final String ORGANIZATION_TEMPERATURE_ENABLED_KEY = "temperature_enabled";
    public static final String ORGANIZATION_IN_VEHICLE_EVENT_ENABLED_KEY = "in_vehicle_event_enabled";
    public static final String ORGANIZATION_EXTERNAL_DEVICE_BASED_KEY = "external_device_based";
    public static final String ORGANIZATION_VIRTUAL_ID_CARD_KEY = "virtual_id_card";
    /**
     * ORGANIZATION_APP_IMAGE and ORGANIZATION_QR_MARKING lack the _KEY suffix their neighbors
     * carry but hold JSON field names in the same way.
     */
    public static final String ORGANIZATION_APP_IMAGE = "app_image";
    public static final String ORGANIZATION_QR_MARKING = "qr_marking";
    public static final String ORGANIZATION_WITHOUT_SERVICE_KEY = "without_service";
    public static final String ORGANIZATION_ORGANIZATIONS_KEY = "organizations";

    //VEHICLE
    public static final String VEHICLE_ALIAS_KEY = "alias";
    public static final String VEHICLE_CAPACITY_KEY = "capacity";
    public static final String VEHICLE_ENGINE_KEY = "engine";
    public static final String VEHICLE_IMAGE_KEY = "image";
    public static final String VEHICLE_MANUFACTURER_KEY = "manufacturer";
    public static final String VEHICLE_MODEL_KEY = "model";
    public static final String VEHICLE_PLATE_KEY = "plate";
    public static final String VEHICLE_TYPE_KEY = "type";
    public static final String VEHICLE_YEAR_KEY = "year";
    public static final String VEHICLE_SHOULD_DRIVE_KEY = "should_drive";
    /**
     * The two EARNINGS constants sit in the vehicle group but carry generic values, "total" and
     * "vehicle_plates", with no vehicle prefix in the text itself.
     */
    public static final String VEHICLE_EARNINGS_TOTAL_KEY = "total";
    public static final String VEHICLE_EARNINGS_VEHICLE_PLATES_KEY = "vehicle_plates";
    public static final String VEHICLE_VEHICLES_KEY = "vehicles";

    //STOP
    public static final String STOP_ID_KEY = "id";
    public static final String STOP_ADDRESS_KEY = "address";
    /**
     * "latitude" and "longitude" recur in the stop, point, area and location groups with identical
     * literals, so any of these constants reads the same field.
     */
    public static final String STOP_LATITUDE_KEY = "latitude";
    public static final String STOP_LONGITUDE_KEY = "longitude";
    public static final String STOP_FIRST_BUS_STOP_KEY = "first_bus_stop";
    public static final String STOP_SPECIAL_KEY = "special";
    public static final String STOP_STOPS_KEY = "stops";

    //DEVICE INFORMATION
    public static final String FK_APP_NAME_KEY = "fk_app_name";
    public static final String FK_OS_KEY = "fk_os";
    public static final String APP_VERSION_KEY = "app_version";
    public static final String DEVICE_BRAND_KEY = "brand";
    /**
     * DEVICE_MODEL_KEY holds "model", the same text as VEHICLE_MODEL_KEY and
     * TRACKING_DEVICE_MODEL_KEY, and DEVICE_OS_VERSION_KEY is just "version", the same as
     * VERSION_KEY.
     */
    public static final String DEVICE_MODEL_KEY = "model";
    public static final String DEVICE_OS_KEY = "os";
    public static final String DEVICE_OS_VERSION_KEY = "version";
    public static final String DEVICE_IMEI_KEY = "imei";
    public static final String DEVICE_FIXED_IMEI_KEY = "fixed_imei";
    /**
     * "device_token" is a separate field from USER_TOKEN_KEY, which is plain "token".
     */
    public static final String DEVICE_TOKEN_KEY = "device_token";
    public static final String DEVICE_ID_DEVICE_KEY = "id_device";

    //STATUS
    public static final String STATUS_DATE_KEY = "date";
    public static final String STATUS_LAST_STATUS_KEY = "last_status";

    //TRACKABLE
    public static final String TRACKABLE_ID_KEY = "id";
    public static final String TRACKABLE_CODE_KEY = "code";
    public static final String TRACKABLE_COURSE_KEY = "course";
    /**
     * "date_last_status" is a single field name, unlike STATUS_LAST_STATUS_KEY ("last_status") in
     * the status group.
     */
    public static final String TRACKABLE_DATE_LAST_STATUS_KEY = "date_last_status";
    public static final String TRACKABLE_GATE_COMPLETE_LAST_STATUS_KEY = "gate_complete_last_status";
    public static final String TRACKABLE_IMAGE_KEY = "image";
    /**
     * Three spellings sit close together: "trackable", "code" for TRACKABLE_CODE_KEY and
     * "trackable_code" further down, while the novelty, report and event groups use
     * "fk_trackable_code".
     */
    public static final String TRACKABLE_KEY = "trackable";
    public static final String TRACKABLE_NAME_KEY = "name";
    public static final String TRACKABLE_SOURCE_KEY = "source";
    public static final String TRACKABLE_TYPE_KEY = "type";
    public static final String TRACKABLE_TRACK_KEY = "track";
    public static final String TRACKABLE_STOP_LATITUDE_KEY = "stop_latitude";
    public static final String TRACKABLE_STOP_LONGITUDE_KEY = "stop_longitude";
    public static final String TRACKABLE_TRACKABLES_KEY = "trackables";
    public static final String TRACKABLE_STATUS_KEY = "status";
    public static final String TRACKABLE_STOP_NUMBER_KEY = "stop_number";
    public static final String TRACKABLE_NEEDS_PERMISSION_KEY = "needs_permission";
    public static final String TRACKABLE_TRACKABLE_CODE_KEY = "trackable_code";

    //TRACKED POINTS
    public static final String TRACKED_POINTS_KEY = "tracked_points";
    public static final String TRACKED_POINT_BEARING_KEY = "bearing";
    public static final String TRACKED_POINT_DATE_KEY = "date";
    public static final String TRACKED_POINT_SPEED_KEY = "speed";
    public static final String TRACKED_POINT_NUMBER_OF_SATELLITES_KEY = "number_of_satellites";
    public static final String POINT_LATITUDE_KEY = "latitude";
    public static final String POINT_LONGITUDE_KEY = "longitude";
    public static final String POINT_ORDER_KEY = "order";
    public static final String POINT_POINTS_KEY = "points";

    //CHAT
    public static final String MESSAGE_DATE_KEY = "date";
    /**
     * MESSAGE_CHAT_ID_KEY and CHAT_CHAT_ID_KEY both hold "chat_id", so either reads the same
     * field.
     */
    public static final String MESSAGE_CHAT_ID_KEY = "chat_id";
    public static final String MESSAGE_SENDER_ROLE_KEY = "sender_role";
    public static final String MESSAGE_RECEIVER_ROLE_KEY = "receiver_role";
    public static final String MESSAGE_TEXT_KEY = "text";
    public static final String MESSAGE_MINE_KEY = "mine";
    public static final String MESSAGE_MESSAGES_KEY = "messages";
    public static final String CHAT_FIRST_NAME_KEY = "first_name";
    public static final String CHAT_CHATS_KEY = "chats";
    public static final String CHAT_CHAT_ID_KEY = "chat_id";
    /**
     * The recipient's key on the wire is plain "id", not a recipient-specific name.
     */
    public static final String CHAT_RECIPIENT_ID_KEY = "id";
    public static final String CHAT_IMAGE_KEY = "image";
    public static final String CHAT_LAST_MESSAGE_KEY = "last_message";
    public static final String CHAT_LAST_NAME_KEY = "last_name";
    public static final String CHAT_FK_ROLE_KEY = "fk_role";

    //SPOT
    public static final String SPOT_KEY = "spot";
    /**
     * The column key is the short "col", while the row key is the full word "row".
     */
    public static final String SPOT_COLUMN_KEY = "col";
    public static final String SPOT_ROW_KEY = "row";

    //TRACKING DEVICE
    public static final String TRACKING_DEVICE_BRAND_KEY = "brand";
    public static final String TRACKING_DEVICE_MODEL_KEY = "model";
    public static final String TRACKING_DEVICE_IMAGE_KEY = "image";
    /**
     * "original_imei", "imei" and DEVICE_FIXED_IMEI_KEY's "fixed_imei" are three distinct fields.
     */
    public static final String TRACKING_DEVICE_ORIGINAL_IMEI_KEY = "original_imei";
    public static final String TRACKING_DEVICE_IMEI_KEY = "imei";
    public static final String TRACKING_DEVICE_KEY = "device";
    public static final String TRACKING_DEVICES_KEY = "devices";

    //ISSUE
    public static final String ISSUE_ID_KEY = "id";
    /**
     * The title is read and written under "name", not "title".
     */
    public static final String ISSUE_TITLE_KEY = "name";
    public static final String ISSUE_MESSAGE_KEY = "message";
    public static final String ISSUE_TYPE_KEY = "type";
    public static final String ISSUE_VIDEO_NAME_KEY = "video_name";
    public static final String ISSUE_ISSUES_KEY = "issues";

    //ISSUE TICKET
    public static final String ISSUE_TICKET_CREATION_DATE_KEY = "creation_date";
    public static final String ISSUE_TICKET_ANSWER_DATE_KEY = "answer_date";
    /**
     * "status" is also the literal of TRACKABLE_STATUS_KEY and ROUTE_SCHEDULE_STATUS_KEY.
     */
    public static final String ISSUE_TICKET_STATUS_KEY = "status";
    public static final String ISSUE_TICKET_ISSUE_TICKETS_KEY = "issue_tickets";
    public static final String ISSUE_TICKET_ID_KEY = "id";
    public static final String ISSUE_TICKET_ANSWER_KEY = "answer";
    public static final String ISSUE_TICKET_DETAIL_KEY = "detail";
    public static final String ISSUE_TICKET_FK_ISSUE_KEY = "fk_issue";

    //ROUTE
    public static final String ROUTE_ID_KEY = "id";
    public static final String ROUTE_NAME_KEY = "name";
    public static final String ROUTE_TWIN_ROUTE_NAME_KEY = "twin_route_name";
    public static final String ROUTE_TYPE_KEY = "type";
    /**
     * "route_id" and "route_ids" differ only by the trailing "s", and both differ from
     * ROUTE_ID_KEY's plain "id".
     */
    public static final String ROUTE_ROUTE_ID_KEY = "route_id";
    public static final String ROUTE_ROUTE_IDS_KEY = "route_ids";
    public static final String ROUTE_HAS_ATTENDANCE_KEY = "has_attendance";
    public static final String ROUTE_ROUTES_KEY = "routes";
    public static final String ROUTE_CODE_KEY = "code";

    //TEMPLATE
    public static final String TEMPLATE_AUTHORIZED_KEY = "authorized";
    public static final String TEMPLATE_NAME_KEY = "name";
    /**
     * The value is "checklist" with no underscore, though the constant name splits it into two
     * words.
     */
    public static final String TEMPLATE_CHECK_LIST_KEY = "checklist";

    //NOVELTY
    public static final String NOVELTY_FROM_DATE_KEY = "from_date";
    public static final String NOVELTY_TO_DATE_KEY = "to_date";
    /**
     * The value is "pickup_time", with "pickup" as one word.
     */
    public static final String NOVELTY_PICK_UP_TIME_KEY = "pickup_time";
    public static final String NOVELTY_PERIODICITY_KEY = "periodicity";
    public static final String NOVELTY_MONTH_DAY_KEY = "month_day";
    public static final String NOVELTY_NOVELTY_KEY = "novelty";
    public static final String NOVELTY_REASON_KEY = "reason";
    public static final String NOVELTY_DETAILS_KEY = "details";
    public static final String NOVELTY_ID_KEY = "id";
    /**
     * The NOVELTY and SCHEDULE groups hold identical weekday literals; their order here differs,
     * which has no effect on lookups by name.
     */
    public static final String NOVELTY_SUNDAY_KEY = "sunday";
    public static final String NOVELTY_MONDAY_KEY = "monday";
    public static final String NOVELTY_TUESDAY_KEY = "tuesday";
    public static final String NOVELTY_WEDNESDAY_KEY = "wednesday";
    public static final String NOVELTY_THURSDAY_KEY = "thursday";
    public static final String NOVELTY_FRIDAY_KEY = "friday";
    public static final String NOVELTY_SATURDAY_KEY = "saturday";
    public static final String NOVELTY_COMPANION_KEY = "companion";
    /**
     * The value must stay spelled exactly as it stands, "week_intermitence", to match the field.
     */
    public static final String NOVELTY_WEEK_INTERMITENCE_KEY = "week_intermitence";
    public static final String NOVELTY_STOP_ADDRESS_KEY = "stop_address";
    public static final String NOVELTY_ROUTE_ORIGIN_KEY = "route_origin";
    public static final String NOVELTY_ROUTE_DESTINATION_KEY = "route_destination";
    public static final String NOVELTY_NOVELTIES_KEY = "novelties";
    public static final String NOVELTY_PARENT_ID_KEY = "parent_id";
    public static final String NOVELTY_PARENT_NAME_KEY = "parent_name";
    /**
     * The terms-and-conditions object is keyed "information", and its text field is "text", the
     * same literal as HEALTH_TERMS_TEXT_KEY.
     */
    public static final String NOVELTY_TERMS_AND_CONDITIONS_KEY = "information";
    public static final String NOVELTY_TERMS_AND_CONDITIONS_TEXT_KEY = "text";
    public static final String NOVELTY_VALIDITY_KEY = "validity";
    public static final String NOVELTY_DEPENDENCY_KEY = "dependency";
    public static final String NOVELTY_NOVELTY_SUBTYPE_KEY = "novelty_subtype";
    public static final String NOVELTY_FK_TRACKABLE_CODE_KEY = "fk_trackable_code";
    public static final String NOVELTY_FK_PERSON_KEY = "fk_person";
    public static final String NOVELTY_FK_DEPENDENCY_KEY = "fk_dependency";
    /**
     * "fk_role" is also held by CHAT_FK_ROLE_KEY and PERMISSION_FK_ROLE_KEY, while
     * USER_FK_PERSON_ROLE_KEY is the different "fk_person_role".
     */
    public static final String NOVELTY_FK_ROLE_KEY = "fk_role";
    public static final String NOVELTY_FK_TRACKABLE_ORGANIZATION_KEY = "fk_trackable_organization";
    public static final String NOVELTY_FK_ROUTE_ORIGIN_KEY = "fk_route_origin";
    public static final String NOVELTY_FK_ROUTE_DESTINATION_KEY = "fk_route_destination";
    public static final String NOVELTY_FK_NOVELTY_SUBTYPE_KEY = "fk_novelty_subtype";

    //NOVELTY CATEGORY
    public static final String NOVELTY_CATEGORY_FK_NOVELTY_TYPE_KEY = "fk_novelty_type";
    public static final String NOVELTY_CATEGORY_ID_KEY = "id";
    public static final String NOVELTY_CATEGORY_NAME_KEY = "name";
    public static final String NOVELTY_CATEGORY_NOVELTY_SUBTYPES_KEY = "novelty_subtypes";
    public static final String NOVELTY_CATEGORY_NOVELTY_TYPE_NAME_KEY = "novelty_type_name";

    //VACCINATION CERTIFICATE
    public static final String VACCINATION_CERTIFICATE_KEY = "vaccination_certificate";
    public static final String VACCINATION_CERTIFICATE_ID_KEY = "id";
    public static final String VACCINATION_CERTIFICATE_URL_KEY = "url";
    /**
     * "url" and "url_2" are separate fields.
     */
    public static final String VACCINATION_CERTIFICATE_URL_2_KEY = "url_2";

    //MANDATORY
    public static final String MANDATORY_KEY = "mandatory";

    //ITEM
    public static final String ITEM_ITEMS_KEY = "items";
    /**
     * ITEM_MEETS_CRITERIA lacks the _KEY suffix; ITEM_ITEMS_KEY shares "items" with
     * HEALTH_SECTION_ITEMS_KEY.
     */
    public static final String ITEM_MEETS_CRITERIA = "meets_criteria";
    public static final String ITEM_NAME_KEY = "name";
    public static final String ITEM_REQUIRED_KEY = "required";

    //CATEGORY
    public static final String CATEGORY_CATEGORIES_KEY = "categories";
    public static final String CATEGORY_NAME_KEY = "name";

    // STREET REPORT
    public static final String STREET_REPORT_STREET_REPORTS_KEY = "street_reports";

    // CARETAKER
    public static final String CARETAKER_ID_KEY = "id";
    public static final String CARETAKER_IMAGE_KEY = "image";
    public static final String CARETAKER_CARETAKERS_KEY = "caretakers";
    public static final String CARETAKER_FIRST_NAME_KEY = "first_name";
    public static final String CARETAKER_LAST_NAME_KEY = "last_name";
    public static final String CARETAKER_ADDRESS_KEY = "address";
    public static final String CARETAKER_MOBILE_PHONE_KEY = "mobile_phone";

    // SECONDARY CARETAKER
    public static final String SECONDARY_CARETAKERS_KEY = "secondary_caretakers";
    public static final String SECONDARY_CARETAKER_IDENTIFICATION_KEY = "identification";
    public static final String SECONDARY_CARETAKER_FIRST_NAME_KEY = "first_name";
    public static final String SECONDARY_CARETAKER_LAST_NAME_KEY = "last_name";

    // CRITERIA
    public static final String CRITERIA_CRITERIAS_KEY = "criterias";
    public static final String CRITERIA_DETAILS_KEY = "details";

    // TRACKING
    public static final String TRACKING_MAX_SPEED_KEY = "max_speed";

    // FORM
    public static final String HEALTH_AUTODIAGNOSTICS_KEY = "autodiagnostics";
    public static final String HEALTH_COMORBIDITY_FORM_KEY = "comorbidity_form";
    public static final String HEALTH_TEMPERATURE_FORM_KEY = "temperature_form";
    public static final String HEALTH_FILLED_KEY = "filled";

    // ROUTE AREA
    public static final String ROUTE_AREA_ID_KEY = "id";
    public static final String ROUTE_AREA_NAME_KEY = "name";
    /**
     * ROUTE_AREA_FENCE_IN_KEY and AREA_FENCE_IN_KEY hold the same "fence_in".
     */
    public static final String ROUTE_AREA_FENCE_IN_KEY = "fence_in";
    public static final String ROUTE_AREA_ROUTE_AREAS_KEY = "route_areas";

    // AREA
    public static final String AREA_AREAS_KEY = "areas";
    public static final String AREA_ID_KEY = "id";
    public static final String AREA_NAME_KEY = "name";
    public static final String AREA_FENCE_IN_KEY = "fence_in";
    public static final String AREA_LATITUDE_KEY = "latitude";
    public static final String AREA_LONGITUDE_KEY = "longitude";
    public static final String AREA_RADIUS_KEY = "radius";
    /**
     * "new" is a Java keyword but is legal here because it appears only as string text.
     */
    public static final String AREA_NEW_KEY = "new";

    // ROUTE SCHEDULE
    public static final String ROUTE_SCHEDULE_KEY = "route_schedule";
    public static final String ROUTE_SCHEDULE_ROUTE_KEY = "route";
    public static final String ROUTE_SCHEDULE_ID_KEY = "id";
    public static final String ROUTE_SCHEDULE_SCHEDULE_KEY = "schedule";
    public static final String ROUTE_SCHEDULE_PREDEFINED_KEY = "predefined";
    public static final String ROUTE_SCHEDULE_FORMAT_KEY = "format";
    public static final String ROUTE_SCHEDULE_DETAILS_KEY = "details";
    public static final String ROUTE_SCHEDULE_DEMO_POINTS_KEY = "demo_points";
    public static final String ROUTE_SCHEDULE_ROUTE_SCHEDULES_KEY = "route_schedules";
    public static final String ROUTE_SCHEDULE_REPLACEMENT_PLATE_KEY = "replacement_plate";
    public static final String ROUTE_SCHEDULE_STATUS_KEY = "status";
    public static final String ROUTE_SCHEDULE_TEMPLATE_DATE_KEY = "template_date";
    public static final String ROUTE_SCHEDULE_EMERGENCY_MODE_KEY = "emergency_mode";
    public static final String ROUTE_SCHEDULE_FK_ROUTE_SCHEDULE_KEY = "fk_route_schedule";


    // SCHEDULE
    public static final String SCHEDULE_SCHEDULES_KEY = "schedules";
    public static final String SCHEDULE_ID_KEY = "id";
    public static final String SCHEDULE_NAME_KEY = "name";
    public static final String SCHEDULE_MONDAY_KEY = "monday";
    public static final String SCHEDULE_TUESDAY_KEY = "tuesday";
    public static final String SCHEDULE_WEDNESDAY_KEY = "wednesday";
    public static final String SCHEDULE_THURSDAY_KEY = "thursday";
    public static final String SCHEDULE_FRIDAY_KEY = "friday";
    public static final String SCHEDULE_SATURDAY_KEY = "saturday";
    public static final String SCHEDULE_SUNDAY_KEY = "sunday";
    public static final String SCHEDULE_START_TIME_KEY = "start_time";
    public static final String SCHEDULE_END_TIME_KEY = "end_time";

    // ALARM
    public static final String ALARM_DEVICE_ALARMS_KEY = "device_alarms";
    public static final String ALARM_ALARMS_KEY = "alarms";
    public static final String ALARM_PRIORITY_KEY = "priority";
    public static final String ALARM_STATUS_TYPE_KEY = "status_type";
    public static final String ALARM_FROM_VALUE_KEY = "from_value";
    public static final String ALARM_TO_VALUE_KEY = "to_value";

    // ALARM INCIDENT
    public static final String INCIDENT_ALARM_INCIDENTS_KEY = "alarm_incidents";

    // ANNOUNCEMENT INCIDENT
    public static final String INCIDENT_ANNOUNCEMENT_INCIDENTS_KEY = "announcement_incidents";

    // REPORT INCIDENT
    public static final String INCIDENT_REPORT_INCIDENTS_KEY = "report_incidents";

    // EVENT INCIDENT
    public static final String INCIDENT_EVENT_INCIDENTS_KEY = "event_incidents";

    // INCIDENT
    public static final String INCIDENT_ABBREVIATION_KEY = "abbreviation";
    /**
     * The irregular spacing around "=" has no effect; the value is "image".
     */
    public static final String INCIDENT_IMAGE_KEY  ="image";
    public static final String INCIDENT_DATE_KEY = "date";
    public static final String INCIDENT_DATE_GENERATED_KEY = "date_generated";

    // WEB SERVICE
    public static final String WS_USER_FRIENDLY_KEY = "user_friendly";
    /**
     * "user_friendly", "error_code" and "service_id" belong to the web service group.
     */
    public static final String WS_ERROR_CODE_KEY = "error_code";
    public static final String WS_SERVICE_ID_KEY = "service_id";

    // ANNOUNCEMENT
    public static final String ANNOUNCEMENTS_KEY = "announcements";
    public static final String ANNOUNCEMENT_ID_KEY = "id";
    public static final String ANNOUNCEMENT_TITLE_KEY = "title";
    public static final String ANNOUNCEMENT_IS_READ_KEY = "is_read";
    public static final String ANNOUNCEMENT_MESSAGE_KEY = "message";

    // REPORT
    public static final String REPORT_DETAIL_KEY = "detail";
    public static final String REPORT_FK_TRACKABLE_CODE_KEY = "fk_trackable_code";

    // NOTIFICATIONS
    public static final String NOTIFICATION_ABBREVIATION_KEY = "abbreviation";
    /**
     * "abbreviation" is also held by the incident, predefined message and permission groups.
     */
    public static final String NOTIFICATION_AVAILABLE_NOTIFICATIONS_KEY = "available_notifications";
    public static final String NOTIFICATION_PERSON_NOTIFICATIONS_KEY = "person_notifications";
    public static final String NOTIFICATION_ID_KEY = "id";
    public static final String NOTIFICATION_IMAGE_KEY = "image";
    public static final String NOTIFICATION_FK_INCIDENT_TYPE_KEY = "fk_incident_type";

    // VALIDATION
    public static final String VALIDATION_KEY = "validation";

    // PREDEFINED MESSAGE
    public static final String PREDEFINED_MESSAGE_ABBREVIATION_KEY = "abbreviation";
    public static final String PREDEFINED_MESSAGE_ID_KEY = "id";
    public static final String PREDEFINED_MESSAGE_MESSAGE_KEY = "message";
    public static final String PREDEFINED_MESSAGE_REPORT_PREDEFINED_MESSAGES_KEY = "report_predefined_messages";

    // LOCATION
    public static final String LATITUDE_KEY = "latitude";
    public static final String LONGITUDE_KEY = "longitude";

    // ROLE PERMISSION
    public static final String PERMISSION_PERMISSION_KEY = "permission";
    public static final String PERMISSION_ORGANIZATION_ROLE_PERMISSIONS_KEY = "organization_role_permissions";
    public static final String PERMISSION_FK_ROLE_KEY = "fk_role";
    public static final String PERMISSION_ABBREVIATION_KEY = "abbreviation";
    public static final String PERMISSION_STATE_KEY = "state";
    public static final String PERMISSION_ID_KEY = "id";
    public static final String PERMISSION_ROLE_PERMISSION_KEY = "role_permission";

    // IMAGE PATH
    public static final String IMAGE_PATH_KEY = "image_path";

    // PACKAGE
    public static final String PACKAGE_KEY = "package";
    public static final String PACKAGE_HEIGHT_KEY = "height";
    public static final String PACKAGE_LENGTH_KEY = "length";
    public static final String PACKAGE_WEIGHT_KEY = "weight";
    public static final String PACKAGE_WIDTH_KEY = "width";

    // EXTRA PASSENGER
    public static final String EXTRA_PASSENGER_COMMENTS_KEY = "comments";
    public static final String EXTRA_PASSENGER_DATE_KEY = "date";
    public static final String EXTRA_PASSENGER_EXTRA_PASSENGERS_KEY = "extra_passengers";
    public static final String EXTRA_PASSENGER_FULL_NAME_KEY = "full_name";
    public static final String EXTRA_PASSENGER_ID_KEY = "id";

    // APP VERSION
    public static final String VERSION_KEY = "version";

    // COMPLETED FORMS
    public static final String HEALTH_COMPLETED_DAILY = "daily";
    public static final String HEALTH_COMPLETED_DATE = "date";
    public static final String HEALTH_COMPLETED_HISTORY = "history";
    public static final String HEALTH_COMPLETED_RISK = "risk";

    // TEMPERATURE
    public static final String HEALTH_TEMPERATURE_KEY = "temperature";

    // HEALTH TERMS
    public static final String HEALTH_TERMS_KEY = "health_terms";
    public static final String HEALTH_TERMS_ID_KEY = "id";
    public static final String HEALTH_TERMS_TEXT_KEY = "text";
    public static final String HEALTH_TERMS_VERSION_KEY = "version";

    // FORMS
    public static final String HEALTH_FORMS_KEY = "forms";
    public static final String HEALTH_FORM_DAILY_KEY = "daily";
    public static final String HEALTH_FORM_ID_KEY = "id";
    public static final String HEALTH_FORM_NAME_KEY = "name";
    public static final String HEALTH_FORM_TYPE_KEY = "type";
    public static final String HEALTH_FORM_SECTIONS_KEY = "sections";

    // SECTION
    public static final String HEALTH_SECTION_ID_KEY = "id";
    public static final String HEALTH_SECTION_NAME_KEY = "name";
    public static final String HEALTH_SECTION_ITEMS_KEY = "items";

    // OPTION
    public static final String HEALTH_OPTION_ID_KEY = "id";
    public static final String HEALTH_OPTION_NAME_KEY = "name";
    public static final String HEALTH_OPTION_RISK_KEY = "risk";

    // ITEM
    public static final String HEALTH_ITEM_MIN_VALUE_KEY = "min_value";
    public static final String HEALTH_ITEM_MAX_VALUE_KEY = "max_value";
    public static final String HEALTH_ITEM_VALUE_KEY = "value";
    public static final String HEALTH_ITEM_HINT_KEY = "hint";
    public static final String HEALTH_ITEM_INPUT_TYPE_KEY = "input_type";
    public static final String HEALTH_ITEM_MODE_KEY = "mode";
    public static final String HEALTH_ITEM_OPTIONS_KEY = "options";
    public static final String HEALTH_ITEM_SELECTED_OPTION_KEY = "selected_option";
    public static final String HEALTH_ITEM_FK_OPTION_KEY = "fk_option";
    /**
     * The two required-item values begin with "fk_required_", unlike their constant names.
     */
    public static final String HEALTH_ITEM_REQUIRED_HEALTH_ITEM_KEY = "fk_required_health_item";
    public static final String HEALTH_ITEM_REQUIRED_HEALTH_OPTION_KEY = "fk_required_health_option";
    public static final String HEALTH_ITEM_ID_KEY = "id";
    public static final String HEALTH_ITEM_NAME_KEY = "name";

    // HEALTH REPORT TYPE
    public static final String HEALTH_REPORT_ID = "id";
    public static final String HEALTH_REPORT_NAME = "name";
    public static final String HEALTH_REPORT_TYPES = "health_report_types";
    public static final String HEALTH_REPORT_TARGET_TYPE = "target_type";

    // HEALTH
    public static final String HEALTH_KEY = "health";
    /**
     * "second_check_filled" is a different field from HEALTH_FILLED_KEY's "filled".
     */
    public static final String HEALTH_SECOND_CHECK_FILLED_KEY = "second_check_filled";

    // DEPENDENCY
    public static final String DEPENDENCY_DEPENDENCIES_KEY = "dependencies";
    /**
     * The phone key here is "phone_number", not the "mobile_phone" used by the person,
     * organization and caretaker keys.
     */
    public static final String DEPENDENCY_PHONE_NUMBER_KEY = "phone_number";
    public static final String DEPENDENCY_ID_KEY = "id";
    public static final String DEPENDENCY_NAME_KEY = "name";

    // EVENT
    public static final String EVENT_NAME_KEY = "name";
    public static final String EVENT_FK_TRACKABLE_CODE_KEY = "fk_trackable_code";

    // ANIMAL
    public static final String ANIMAL_KEY = "animal";
    /**
     * The value is "specie", spelled exactly as it stands.
     */
    public static final String ANIMAL_SPECIE_KEY = "specie";

}
