package app.brarolor.android.moderation.ui;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int moderation_appeal_already_filed = 2131821261;
        public static int moderation_appeal_case_class = 2131821262;
        public static int moderation_appeal_case_decision_deadline = 2131821263;
        public static int moderation_appeal_case_ref = 2131821264;
        public static int moderation_appeal_done = 2131821265;
        public static int moderation_appeal_filed_body = 2131821266;
        public static int moderation_appeal_filed_title = 2131821267;
        public static int moderation_appeal_signed_note = 2131821268;
        public static int moderation_appeal_statement_bytes = 2131821269;
        public static int moderation_appeal_statement_help = 2131821270;
        public static int moderation_appeal_statement_label = 2131821271;
        public static int moderation_appeal_submit = 2131821272;
        public static int moderation_appeal_terminal_hint = 2131821273;
        public static int moderation_appeal_title = 2131821274;
        public static int moderation_banned_appeal = 2131821275;
        public static int moderation_banned_appeal_deadline = 2131821276;
        public static int moderation_banned_appeal_external = 2131821277;
        public static int moderation_banned_appeal_in_app = 2131821278;
        public static int moderation_banned_contact = 2131821279;
        public static int moderation_banned_contact_action = 2131821280;
        public static int moderation_banned_expires = 2131821281;
        public static int moderation_banned_new_holder = 2131821282;
        public static int moderation_banned_permanent = 2131821283;
        public static int moderation_banned_reasoning = 2131821284;
        public static int moderation_banned_title = 2131821285;
        public static int moderation_banned_verdict_ref = 2131821286;
        public static int moderation_consent_agree = 2131821287;
        public static int moderation_consent_body = 2131821288;
        public static int moderation_consent_continue = 2131821289;
        public static int moderation_consent_debug_skip = 2131821290;
        public static int moderation_consent_done = 2131821291;
        public static int moderation_consent_loading = 2131821292;
        public static int moderation_consent_pick_another = 2131821293;
        public static int moderation_consent_pick_body = 2131821294;
        public static int moderation_consent_pick_title = 2131821295;
        public static int moderation_consent_retry = 2131821296;
        public static int moderation_consent_title = 2131821297;
        public static int moderation_consent_unavailable = 2131821298;
        public static int moderation_document_done = 2131821299;
        public static int moderation_document_failed = 2131821300;
        public static int moderation_document_open_browser = 2131821301;
        public static int moderation_document_web_page = 2131821302;
        public static int moderation_gate_required_attestation_unavailable = 2131821303;
        public static int moderation_gate_required_backend_refused = 2131821304;
        public static int moderation_gate_required_clock_rollback = 2131821305;
        public static int moderation_gate_required_contact_fallback = 2131821306;
        public static int moderation_gate_required_enrollment_lost = 2131821307;
        public static int moderation_gate_required_grace_expired = 2131821308;
        public static int moderation_gate_required_never_checked = 2131821309;
        public static int moderation_gate_required_reidentification = 2131821310;
        public static int moderation_gate_required_retry = 2131821311;
        public static int moderation_gate_required_title = 2131821312;
        public static int moderation_gate_required_token_invalid = 2131821313;
        public static int moderation_term_appeal_effect = 2131821342;
        public static int moderation_term_appeal_nonsuspensive = 2131821343;
        public static int moderation_term_appeal_suspensive = 2131821344;
        public static int moderation_term_appeal_window = 2131821345;
        public static int moderation_term_appellate = 2131821346;
        public static int moderation_term_ban = 2131821347;
        public static int moderation_term_ban_permanent = 2131821348;
        public static int moderation_term_decision_deadline = 2131821349;
        public static int moderation_term_definition = 2131821350;
        public static int moderation_term_lawful_reporting = 2131821351;
        public static int moderation_term_manifest_hash = 2131821352;
        public static int moderation_term_new_holder = 2131821353;
        public static int moderation_term_operator = 2131821354;
        public static int moderation_term_response_window = 2131821355;
        public static int moderation_term_valid_until = 2131821356;
        public static int moderation_terms_hash_footnote = 2131821357;
        public static int moderation_terms_procedure = 2131821358;
        public static int moderation_terms_signing = 2131821359;
    }

    public static final class plurals {
        private plurals() {}

        public static int moderation_case_banner = 2131689486;
        public static int moderation_term_days = 2131689487;
    }
}
