/*
 * Groups fixed string keys into nested enums, one enum per subject, where each constant carries a
 * lowercase text that callers read through getValue(). Every enum repeats one shape: a private
 * final value set by a one-argument constructor and returned unchanged by its getter, with no
 * other state, no setters and no lookup from text back to constant. The enums share nothing at
 * runtime and need no call order; each constant is created once, when its enum is first
 * initialized. The same text can sit under several constants in different enums, as "start_time"
 * does in Schedule, RouteSchedule and General.
 */
package global.ontrack.utilsmodule.parameters;

/**
 * Declared abstract with no abstract methods, so it cannot be created with new and serves only as
 * an outer scope; nested enums are implicitly static, so they are reached as
 * KeyParameters.User.TOKEN_KEY without any instance of this class.
 */
public abstract class KeyParameters {
    /**
     * WebServices.WS_ERROR_CODE_KEY.getValue() returns "error_code", while name() and the
     * inherited toString() return "WS_ERROR_CODE_KEY"; code that needs the key text must call
     * getValue, and this holds for every enum below.
     */
    public enum WebServices {
        WS_SERVICE_ID_KEY("service_id"),
        WS_ERROR_CODE_KEY("error_code"),
        WS_USER_FRIENDLY_KEY("user_friendly");

        /**
         * Holds the text given in the constant's declaration; it is final and assigned only in the
         * constructor, so it cannot change after the enum is initialized, and the value field of
         * each enum below works the same way.
         */
        private final String value;

        /**
         * Enum constructors are implicitly private, so new constants can be added only in this
         * enum's own declaration list, each passing its text as the single argument.
         */
        WebServices(String value) {
            this.value = value;
        }

        /**
         * Returns the stored text as is, with no trimming or case change; the result is null only
         * if a constant is declared with null, and none in this file is.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * KEY yields "version", the same text as General.OS_VERSION_KEY and Device.OS_VERSION_KEY, so
     * an equal getValue result does not tell which of these three constants produced it.
     */
    public enum Version {
        VERSIONS_KEY("versions"),
        FK_APP_NAME_KEY("fk_app_name"),
        MANDATORY_KEY("mandatory"),
        FK_OS_KEY("fk_os"),
        KEY("version");

        private final String value;

        Version(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * VEHICLE_PLATE_KEY and DeviceNovelty.VEHICLE_PLATE_KEY both yield "vehicle_plate", while
     * PLATE_KEY yields "plate"; each constant stores its own copy of the text, so editing one
     * declaration leaves the others unchanged.
     */
    public enum Vehicle {
        KEY("vehicle"),
        FK_VEHICLE("fk_vehicle"),
        MILEAGE_KEY("mileage"),
        PLATE_KEY("plate"),
        ALIAS_KEY("alias"),
        VEHICLE_PLATE_KEY("vehicle_plate");

        private final String value;

        Vehicle(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * ROLE_KEY and CARETAKER_KEY give "role" and "caretaker", the same strings as Person.ROLE_KEY,
     * Person.CARETAKER_ROLE_KEY and Caretaker.KEY, even though the constant names differ.
     */
    public enum User {
        TOKEN_KEY("token"),
        ROLE_KEY("role"),
        CARETAKER_KEY("caretaker"),
        FK_USER_KEY("fk_user"),
        UNREAD_MESSAGES_KEY("unread_messages");

        private final String value;

        User(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * KEY holds the singular "tracked_point" and TRACKED_POINTS_KEY the plural "tracked_points";
     * the two are separate literals, and neither is built from the other.
     */
    public enum TrackedPoint {
        KEY("tracked_point"),
        TRACKED_POINTS_KEY("tracked_points"),
        BEARING_KEY("bearing");

        private final String value;

        TrackedPoint(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    /**
     * CODE_KEY gives "code" and TRACKABLE_CODE_KEY gives "trackable_code", while
     * Report.FK_TRACKABLE_CODE_KEY and Novelty.FK_TRACKABLE_CODE_KEY both give
     * "fk_trackable_code", so three different texts refer to codes.
     */
    public enum Trackable {
        TRACKABLES_KEY("trackables"),
        ID_TRACKABLE_KEY("id_trackable"),
        CODE_KEY("code"),
        TRACKABLE_CODE_KEY("trackable_code");

        private final String value;

        Trackable(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * TEXT_KEY returns "text", as do Message.TEXT_KEY and Novelty.TERMS_AND_CONDITIONS_TEXT_KEY,
     * so any of them can stand for the others wherever only the string matters.
     */
    public enum TermsAndConditions {
        KEY("terms_and_conditions"),
        ID_TERMS_AND_CONDITIONS_KEY("id_terms_and_conditions"),
        TEXT_KEY("text");

        private final String value;

        TermsAndConditions(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Code refers to the constant as AKNOWLEDGE_ANSWER_KEY, spelled as declared, while getValue
     * returns "acknowledge_answer", which shares its first word with the text of
     * ACKNOWLEDGE_MESSAGE_KEY.
     */
    public enum Survey {
        SURVEYS_KEY("surveys"),
        TITLE_KEY("title"),
        MESSAGE_KEY("message"),
        ACKNOWLEDGE_MESSAGE_KEY("acknowledge_message"),
        DENIAL_MESSAGE_KEY("denial_message"),
        FK_SURVEY_KEY("fk_survey"),
        ENTERED_KEY("entered"),
        AKNOWLEDGE_ANSWER_KEY("acknowledge_answer"),
        DENIAL_ANSWER_KEY("denial_answer");

        private final String value;

        Survey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Stop {
        KEY("stop"),
        ARRIVAL_TIME_KEY("arrival_time"),
        NUMBER_KEY("number"),
        STOPS_KEY("stops");

        private final String value;

        Stop(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * KEY is "trackable_complete_last_status" and COMPLETE_LAST_STATUS_KEY is
     * "complete_last_status", which also ends with the "last_status" of Status.LAST_STATUS_KEY; a
     * contains or endsWith test on the longest text therefore matches all three.
     */
    public enum StatusInRoute {
        KEY("trackable_complete_last_status"),
        COMPLETE_LAST_STATUS_KEY("complete_last_status");

        private final String value;

        StatusInRoute(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Status {
        LAST_STATUS_KEY("last_status");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum SecondaryCaretaker {
        KEY("secondary_caretaker"),
        SECONDARY_CARETAKERS_KEY("secondary_caretakers"),
        IDENTIFICATION_KEY("identification");

        private final String value;

        SecondaryCaretaker(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * START_TIME_KEY and END_TIME_KEY give the same "start_time" and "end_time" as RouteSchedule
     * and General, so Schedule.START_TIME_KEY.getValue().equals(General.START_TIME_KEY.getValue())
     * is true although the constants are not equal.
     */
    public enum Schedule {
        KEY("schedule"),
        START_TIME_KEY("start_time"),
        END_TIME_KEY("end_time");

        private final String value;

        Schedule(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * ROUTE_SCHEDULE_ID_KEY ("route_schedule_id") and FK_ROUTE_SCHEDULE_KEY ("fk_route_schedule")
     * are distinct texts, and STATUS_KEY gives "status", the same as IssueTicket.STATUS_KEY.
     */
    public enum RouteSchedule {
        ROUTE_SCHEDULES_KEY("route_schedules"),
        ROUTE_SCHEDULE_ID_KEY("route_schedule_id"),
        DRIVER_KEY("driver"),
        ASSISTANT_KEY("assistant"),
        FK_ROUTE_SCHEDULE_KEY("fk_route_schedule"),
        START_TIME_KEY("start_time"),
        END_TIME_KEY("end_time"),
        EFFICIENCY_KEY("efficiency"),
        STATUS_KEY("status"),
        ROUTE_SCHEDULE_REQUIRED_KEY("route_schedule_required");

        private final String value;

        RouteSchedule(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * IN_EMERGENCY_MODE_KEY returns "has_device_novelty"; the text comes only from the
     * declaration, so renaming the constant leaves getValue output as it is but changes name() and
     * the string that Enum.valueOf accepts.
     */
    public enum Route {
        KEY("route"),
        ROUTES_KEY("routes"),
        ID_ROUTE_KEY("id_route"),
        FK_ROUTE_KEY("fk_route"),
        IN_EMERGENCY_MODE_KEY("has_device_novelty"),
        PERCENTAGE_KEY("percentage");

        private final String value;

        Route(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * DETAIL_KEY gives the singular "detail", shared with IssueTicket.DETAIL_KEY, while
     * PreoperationChecklistCriteria and Novelty use the plural "details".
     */
    public enum Report {
        DETAIL_KEY("detail"),
        REPORTS_KEY("reports"),
        FK_TRACKABLE_CODE_KEY("fk_trackable_code");

        private final String value;

        Report(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PreoperationChecklistItem {
        PREOPERATION_CHECKLIST_ITEMS_KEY("preoperation_checklist_items"),
        REQUIRED_KEY("required");

        private final String value;

        PreoperationChecklistItem(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Like its sibling Preoperation enums, this one pairs a plural collection key with an "fk_"
     * key; here those are "preoperation_checklist_criterias" and "fk_criteria", and DETAILS_KEY
     * gives "details".
     */
    public enum PreoperationChecklistCriteria {
        PREOPERATION_CHECKLIST_CRITERIAS_KEY("preoperation_checklist_criterias"),
        DETAILS_KEY("details"),
        FK_CRITERIA_KEY("fk_criteria");

        private final String value;

        PreoperationChecklistCriteria(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PreoperationChecklistCategory {
        PREOPERATION_CHECKLIST_CATEGORIES_KEY("preoperation_checklist_categories"),
        FK_CATEGORY_KEY("fk_category");

        private final String value;

        PreoperationChecklistCategory(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PreoperationChecklist {
        KEY("preoperation_checklist"),
        FK_CHECKLIST_KEY("fk_checklist");

        private final String value;

        PreoperationChecklist(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * KEY is "person_role" and FK_PERSON_ROLE_KEY is "fk_person_role", following the plain and
     * "fk_" pairing seen in PreoperationChecklist.
     */
    public enum PersonRole {
        KEY("person_role"),
        FK_PERSON_ROLE_KEY("fk_person_role");

        private final String value;

        PersonRole(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * ROLE_RECIPIENT_KEY yields "role_receiver", pairing by text with ROLE_SENDER_KEY's
     * "role_sender"; Message uses the reversed word order "sender_role" and "receiver_role", so
     * the two sets of keys never match each other.
     */
    public enum Person {
        KEY("person"),
        PEOPLE_KEY("people"),
        ID_PERSON_KEY("id_person"),
        ID_NUMBER_KEY("id_number"),
        ROLE_KEY("role"),
        CARETAKER_ROLE_KEY("caretaker"),
        FIRST_NAME_KEY("first_name"),
        LAST_NAME_KEY("last_name"),
        MOBILE_PHONE_KEY("mobile_phone"),
        ID_PERSON_SENDER_KEY("id_person_sender"),
        ID_PERSON_RECEIVER_KEY("id_person_receiver"),
        ROLE_SENDER_KEY("role_sender"),
        ROLE_RECIPIENT_KEY("role_receiver");

        private final String value;

        Person(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * STATE_KEY gives "state", the same as Novelty.STATE_KEY, while
     * CompletedPreoperationChecklist.STATE_CHECKLIST_KEY uses the different text
     * "state_checklist".
     */
    public enum Permission {
        KEY("permission"),
        ORGANIZATION_ROLE_PERMISSIONS_KEY("organization_role_permissions"),
        ROLE_PERMISSION_KEY("role_permission"),
        STATE_KEY("state");

        private final String value;

        Permission(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * ORGANIZATION_ID_KEY ("organization_id"), ID_ORGANIZATION_KEY ("id_organization") and
     * FK_ORGANIZATION_KEY ("fk_organization") are three different strings, so picking the wrong
     * constant yields a key that differs in word order or prefix.
     */
    public enum Organization {
        ORGANIZATIONS_KEY("organizations"),
        ORGANIZATION_ID_KEY("organization_id"),
        FK_ORGANIZATION_KEY("fk_organization"),
        ID_ORGANIZATION_KEY("id_organization"),
        WITHOUT_SERVICE_KEY("without_service"),
        EXTERNAL_DEVICE_BASED_KEY("external_device_based"),
        TIME_ZONE_KEY("time_zone");

        private final String value;

        Organization(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum NoveltySubtype {
        NOVELTY_SUBTYPE_NAME_KEY("novelty_subtype_name");

        private final String value;

        NoveltySubtype(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * FK_NOVELTY_TYPE_KEY gives "fk_novelty_type", while Novelty.FK_NOVELTY_SUBTYPE_KEY gives
     * "fk_novelty_subtype"; NOVELTY_SUBTYPES_KEY is the plural of Novelty.NOVELTY_SUBTYPE_KEY's
     * text.
     */
    public enum NoveltyCategory {
        NOVELTY_SUBTYPES_KEY("novelty_subtypes"),
        NOVELTY_TYPE_NAME_KEY("novelty_type_name"),
        FK_NOVELTY_TYPE_KEY("fk_novelty_type"),
        ROUTE_TYPE_ALLOWED_KEY("route_type_allowed"),
        ALLOW_TRANSPORT_KEY("allow_transport"),
        ALLOWED_TYPES_KEY("allowed_types");

        private final String value;

        NoveltyCategory(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum NoveltyCaretaker {
        NOVELTY_CARETAKERS_KEY("novelty_caretakers");

        private final String value;

        NoveltyCaretaker(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * TERMS_AND_CONDITIONS_KEY returns "information", not "terms_and_conditions", which belongs to
     * TermsAndConditions.KEY; PICK_UP_TIME_KEY returns "pickup_time", and FK_DEPENDENCY_KEY
     * returns the same "fk_dependency" as Dependency.FK_DEPENDENCY_KEY.
     */
    public enum Novelty {
        KEY("novelty"),
        NOVELTIES_KEY("novelties"),
        FK_TRACKABLE_ORGANIZATION_KEY("fk_trackable_organization"),
        FK_TRACKABLE_CODE_KEY("fk_trackable_code"),
        FK_ROUTE_ORIGIN_KEY("fk_route_origin"),
        FK_ROUTE_DESTINATION_KEY("fk_route_destination"),
        ROUTE_DESTINATION_KEY("route_destination"),
        FK_PERSON_KEY("fk_person"),
        FK_ROLE_KEY("fk_role"),
        FROM_DATE_KEY("from_date"),
        TO_DATE_KEY("to_date"),
        VALIDITY_KEY("validity"),
        WEEK_INTERMITENCE_KEY("week_intermitence"),
        MONTH_DAY_KEY("month_day"),
        STOP_ADDRESS_KEY("stop_address"),
        COMPANION_KEY("companion"),
        PERIODICITY_KEY("periodicity"),
        PARENT_NAME_KEY("parent_name"),
        PARENT_ID_KEY("parent_id"),
        PICK_UP_TIME_KEY("pickup_time"),
        REASON_KEY("reason"),
        FK_NOVELTY_SUBTYPE_KEY("fk_novelty_subtype"),
        NOVELTY_SUBTYPE_KEY("novelty_subtype"),
        DETAILS_KEY("details"),
        FK_DEPENDENCY_KEY("fk_dependency"),
        DEPENDENCY_KEY("dependency"),
        TERMS_AND_CONDITIONS_KEY("information"),
        TERMS_AND_CONDITIONS_TEXT_KEY("text"),
        STATE_KEY("state");

        private final String value;

        Novelty(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * FK_INCIDENT_TYPE_KEY gives "fk_incident_type", while IncidentType.KEY gives the plain
     * "incident_type".
     */
    public enum Notification {
        AVAILABLE_NOTIFICATIONS_KEY("available_notifications"),
        PERSON_NOTIFICATIONS_KEY("person_notifications"),
        FK_INCIDENT_TYPE_KEY("fk_incident_type");

        private final String value;

        Notification(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * MINE_KEY holds "mine", and TEXT_KEY holds "text", which it shares with TermsAndConditions
     * and Novelty.
     */
    public enum Message {
        MESSAGES_KEY("messages"),
        SENDER_ROLE_KEY("sender_role"),
        RECEIVER_ROLE_KEY("receiver_role"),
        TEXT_KEY("text"),
        MINE_KEY("mine");

        private final String value;

        Message(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum MaintenanceServiceRequest {
        MAINTENANCE_SERVICE_REQUESTS_KEY("maintenance_service_requests");

        private final String value;

        MaintenanceServiceRequest(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * STATUS_KEY gives "status" and DETAIL_KEY gives "detail", the same texts as
     * RouteSchedule.STATUS_KEY and Report.DETAIL_KEY, while ANSWER_KEY shares "answer" with
     * General.ANSWER_KEY.
     */
    public enum IssueTicket {
        ISSUE_TICKETS_KEY("issue_tickets"),
        DETAIL_KEY("detail"),
        ANSWER_KEY("answer"),
        STATUS_KEY("status"),
        CREATION_DATE_KEY("creation_date"),
        ANSWER_DATE_KEY("answer_date"),
        FK_ISSUE_KEY("fk_issue");

        private final String value;

        IssueTicket(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * MESSAGE_KEY gives "message", the same text returned by Survey, General, Contact and
     * Announcement for their MESSAGE_KEY constants.
     */
    public enum Issue {
        ISSUES_KEY("issues"),
        ID_ISSUE_KEY("id_issue"),
        MESSAGE_KEY("message");

        private final String value;

        Issue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum IncidentType {
        KEY("incident_type");

        private final String value;

        IncidentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * KEY and INCIDENTS_KEY are the singular and plural texts, and the three *_INCIDENTS_KEY
     * constants each add their own prefix, for example "fenced_area_incidents".
     */
    public enum Incident {
        KEY("incident"),
        INCIDENTS_KEY("incidents"),
        EVENT_INCIDENTS_KEY("event_incidents"),
        FENCED_AREA_INCIDENTS_KEY("fenced_area_incidents"),
        REPORT_INCIDENTS_KEY("report_incidents");

        private final String value;

        Incident(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Group {
        GROUPS_KEY("groups");

        private final String value;

        Group(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Holds keys not bound to one subject; several texts here, such as "first_name", "last_name"
     * and "mobile_phone", are also returned by Person constants, and "name" by Contact.NAME_KEY.
     */
    public enum General {
        ID_KEY("id"),
        LATITUDE_KEY("latitude"),
        LONGITUDE_KEY("longitude"),
        COUNTRY_KEY("country"),
        DATA_KEY("data"),
        ERROR_KEY("error"),
        DATE_KEY("date"),
        START_DATE_KEY("start_date"),
        END_DATE_KEY("end_date"),
        START_TIME_KEY("start_time"),
        END_TIME_KEY("end_time"),
        DATE_GENERATED_KEY("date_generated"),
        NAME_KEY("name"),
        FIRST_NAME_KEY("first_name"),
        LAST_NAME_KEY("last_name"),
        MOBILE_PHONE_KEY("mobile_phone"),
        IMEI_KEY("imei"),
        TYPE_KEY("type"),
        IMAGE_KEY("image"),
        IMAGE_PATH_KEY("image_path"),
        /**
         * The seven weekday constants hold lowercase English day names and sit at ordinals 20 to
         * 26, MONDAY_KEY first; ordinal() and values() follow declaration order, so inserting a
         * constant above them shifts these numbers.
         */
        MONDAY_KEY("monday"),
        TUESDAY_KEY("tuesday"),
        WEDNESDAY_KEY("wednesday"),
        THURSDAY_KEY("thursday"),
        FRIDAY_KEY("friday"),
        SATURDAY_KEY("saturday"),
        SUNDAY_KEY("sunday"),
        ABBREVIATION_KEY("abbreviation"),
        APP_VERSION_KEY("app_version"),
        ADDRESS_KEY("address"),
        MESSAGE_KEY("message"),
        VALIDATION_KEY("validation"),
        OS_VERSION_KEY("version"),
        QUANTITY_KEY("quantity"),
        TARGET_KEY("target"),
        PASSWORD_KEY("password"),
        OLD_PASSWORD_KEY("old_password"),
        EMAIL_KEY("email"),
        NEW_EMAIL_KEY("new_email"),
        PAGE_KEY("page"),
        PAGE_SIZE_KEY("page_size"),
        /**
         * PAGE_SIZE_OLD_KEY is "pageSize" in camel case, unlike PAGE_SIZE_KEY's "page_size"; the
         * strings are not equal, so a map entry stored under one is not found with the other.
         */
        PAGE_SIZE_OLD_KEY("pageSize"),
        SORT_KEY("sort"),
        /**
         * DESC_KEY and ASC_KEY hold the one-character strings "-" and "+" rather than words;
         * getValue still returns a String, not a char.
         */
        DESC_KEY("-"),
        ASC_KEY("+"),
        TOTAL_COUNT_KEY("total_count"),
        RATING_KEY("rating"),
        COMMENT_KEY("comment"),
        COMMENTS_KEY("comments"),
        TAGS_KEY("tags"),
        ROUTES_DATE("routes_date"),
        ENABLED_KEY("enabled"),
        TRACE_KEY("trace"),
        LANGUAGE_KEY("language"),
        ANSWER_KEY("answer");

        private final String value;

        General(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * REPLACEMENT_IMEI_KEY returns the same "replacement_imei" as Device.REPLACEMENT_IMEI_KEY,
     * while ORIGINAL_IMEI_KEY's "original_imei" differs from General.IMEI_KEY's plain "imei".
     */
    public enum DeviceNovelty {
        KEY("device_novelty"),
        ORIGINAL_IMEI_KEY("original_imei"),
        REPLACEMENT_IMEI_KEY("replacement_imei"),
        VEHICLE_PLATE_KEY("vehicle_plate");

        private final String value;

        DeviceNovelty(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * TOKEN_KEY yields "device_token", not the "token" of User.TOKEN_KEY, and OS_KEY yields "os",
     * while Version.FK_OS_KEY yields "fk_os".
     */
    public enum Device {
        KEY("device"),
        DEVICES_KEY("devices"),
        BRAND_KEY("brand"),
        MODEL_KEY("model"),
        TOKEN_KEY("device_token"),
        OS_KEY("os"),
        OS_VERSION_KEY("version"),
        DEVICES_ROUTES_KEY("devices_routes"),
        REPLACEMENT_IMEI_KEY("replacement_imei"),
        FK_DEVICE_KEY("fk_device"),
        FK_SESSION_TYPE_KEY("fk_session_type");

        private final String value;

        Device(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * PHONE_NUMBER_KEY gives "phone_number", distinct from Contact.PHONE_KEY's "phone" and
     * General.MOBILE_PHONE_KEY's "mobile_phone".
     */
    public enum Dependency {
        DEPENDENCIES_KEY("dependencies"),
        FK_DEPENDENCY_KEY("fk_dependency"),
        PHONE_NUMBER_KEY("phone_number");

        private final String value;

        Dependency(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * MAIL_KEY returns "mail", not the "email" of General.EMAIL_KEY, and TRACKABLES_KEY returns
     * the same "trackables" as Trackable.TRACKABLES_KEY.
     */
    public enum Contact {
        PRODUCT_KEY("product"),
        NAME_KEY("name"),
        ORGANIZATION_KEY("organization"),
        TRACKABLES_KEY("trackables"),
        MAIL_KEY("mail"),
        MESSAGE_KEY("message"),
        COUNTRY_KEY("country"),
        PHONE_KEY("phone");

        private final String value;

        Contact(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum CompletedPreoperationChecklistItem {
        KEY("completed_preoperation_checklist_item"),
        COMPLETED_PREOPERATION_CHECKLIST_ITEMS_KEY("completed_preoperation_checklist_items"),
        MEETS_CRITERIA_KEY("meets_criteria");

        private final String value;

        CompletedPreoperationChecklistItem(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The constant COMPLETED_PREOPERATION_CHECKLIST_CATEGORIES_KEY here returns
     * "completed_preoperation_checklist_criterias", while the constant of the same name in
     * CompletedPreoperationChecklistCategory returns
     * "completed_preoperation_checklist_categories"; the enum type used to qualify the name
     * decides which text results.
     */
    public enum CompletedPreoperationChecklistCriteria {
        KEY("completed_preoperation_checklist_criteria"),
        COMPLETED_PREOPERATION_CHECKLIST_CATEGORIES_KEY("completed_preoperation_checklist_criterias");

        private final String value;

        CompletedPreoperationChecklistCriteria(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum CompletedPreoperationChecklistCategory {
        KEY("completed_preoperation_checklist_category"),
        COMPLETED_PREOPERATION_CHECKLIST_CATEGORIES_KEY("completed_preoperation_checklist_categories");

        private final String value;

        CompletedPreoperationChecklistCategory(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * SIGNATURE_KEY ("signature") and URL_SIGNATURE_KEY ("url_signature") are separate texts, and
     * SHOW_MESSAGE_KEY's "show_message" differs from the plain "message" keys elsewhere.
     */
    public enum CompletedPreoperationChecklist {
        KEY("completed_preoperation_checklist"),
        COMPLETED_PREOPERATION_CHECKLISTS_KEY("completed_preoperation_checklists"),
        SHOW_MESSAGE_KEY("show_message"),
        SIGNATURE_KEY("signature"),
        STATE_CHECKLIST_KEY("state_checklist"),
        URL_SIGNATURE_KEY("url_signature");

        private final String value;

        CompletedPreoperationChecklist(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * FK_ROLE_KEY gives "fk_role", the same as Novelty.FK_ROLE_KEY, and CHAT_ID_KEY and
     * FK_CHAT_KEY give the distinct "chat_id" and "fk_chat".
     */
    public enum Chat {
        CHATS_KEY("chats"),
        CHAT_ID_KEY("chat_id"),
        FK_CHAT_KEY("fk_chat"),
        FK_ROLE_KEY("fk_role"),
        LAST_MESSAGE_KEY("last_message");

        private final String value;

        Chat(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Caretaker {
        KEY("caretaker"),
        CARETAKERS_KEY("caretakers");

        private final String value;

        Caretaker(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum AreaIncident {
        ROUTE_NAME_KEY("route_name");

        private final String value;

        AreaIncident(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * ROUTES_KEY and NAME_KEY carry an "area_" prefix ("area_routes", "area_name"), so they differ
     * from Route.ROUTES_KEY's "routes" and General.NAME_KEY's "name".
     */
    public enum Area {
        KEY("area"),
        IDS_KEY("ids"),
        ID_AREA_KEY("id_area"),
        AREAS_KEY("areas"),
        FK_AREA_KEY("fk_area"),
        FENCE_IN_KEY("fence_in"),
        RADIUS_KEY("radius"),
        ROUTES_KEY("area_routes"),
        NAME_KEY("area_name");

        private final String value;

        Area(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
    /**
     * IS_READ_KEY gives "is_read", and TITLE_KEY and MESSAGE_KEY give the same "title" and
     * "message" as the matching Survey constants.
     */
    public enum Announcement {
        ANNOUNCEMENTS_KEY("announcements"),
        ID_ANNOUNCEMENT_KEY("id_announcement"),
        TITLE_KEY("title"),
        MESSAGE_KEY("message"),
        RECEIVER_KEY("receiver"),
        IS_READ_KEY("is_read");

        private final String value;

        Announcement(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
