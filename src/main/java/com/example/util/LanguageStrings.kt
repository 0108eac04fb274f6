/*
 * Supplies every piece of fixed on-screen text for one interface language. The text covers
 * branding, dashboard cards, action buttons, settings tabs, backup and restore, and the app's goal
 * line. The caller picks an AppLanguage and builds an instance. Every property is a `when` over
 * that language, with one string literal per branch. All properties are plain vals, so they are
 * all computed once, in declaration order, while the object is constructed. After that, reads
 * return the stored strings and do no further work.
 */
package com.example.util

/**
 * lang is read-only and each text is fixed at construction, so switching language means building a
 * new LanguageStrings rather than changing this one. The `when` expressions have no else branch.
 * Kotlin therefore accepts each one only if its four branches cover every value of AppLanguage.
 * Adding a language means adding a branch to every property in this class before it compiles
 * again.
 */
class LanguageStrings(val lang: AppLanguage) {


    // --- App Branding ---
    val appTitle: String = when (lang) {
        // The Arabic-script branches here and elsewhere mix right-to-left text with Latin runs
        // such as a parenthesised English name, file extensions or version tags. Their visual
        // order on screen comes from the Unicode bidirectional algorithm, not from the order of
        // characters in the literal. An edit that moves a bracket or a space can change how the
        // line renders.
        AppLanguage.ARABIC -> "حساب العامل الذكي (Smart Worker)"
        AppLanguage.ENGLISH -> "Smart Worker Account Calculator"
        AppLanguage.FRENCH -> "Calculateur Compte Travailleur"
        AppLanguage.URDU -> "اسمارٹ وركر حساب كھاتہ"
    }

    /**
     * The English and French branches hold the identical Latin spelling. A correction must be made
     * in both, and separately in the two Arabic-script branches, because nothing is shared between
     * them.
     */
    val developerName: String = when (lang) {
        AppLanguage.ARABIC -> "سمير فاضل رحمن"
        AppLanguage.ENGLISH -> "Samir Fadel Rahman"
        AppLanguage.FRENCH -> "Samir Fadel Rahman"
        AppLanguage.URDU -> "سمیر فاضل رحمن"
    }

    /**
     * This text is written out in full for each language and is not built from developerName.
     * Editing one property leaves the other unchanged.
     */
    val developerTitle: String = when (lang) {
        AppLanguage.ARABIC -> "👨‍💻 تطوير المهندس: سمير رحمن"
        AppLanguage.ENGLISH -> "👨‍💻 Developed by Eng. Samir Rahman"
        AppLanguage.FRENCH -> "👨‍💻 Développé par Ing. Samir Rahman"
        AppLanguage.URDU -> "👨‍💻 ڈویلپر انجینیئر: سمیر رحمن"
    }

    // --- Dashboard Cards ---
    val welcomeGreeting: String = when (lang) {
        // Each value is only a greeting prefix. The class takes no user name, so whatever name
        // follows must be joined on by the caller. The English, French and Urdu forms end in a
        // comma for that reason.
        AppLanguage.ARABIC -> "مرحباً يا"
        AppLanguage.ENGLISH -> "Welcome,"
        AppLanguage.FRENCH -> "Bienvenue,"
        AppLanguage.URDU -> "خوش آمدید،"
    }

    val netBalanceTitle: String = when (lang) {
        AppLanguage.ARABIC -> "الصافي المستحق لك"
        AppLanguage.ENGLISH -> "Net Due Balance"
        AppLanguage.FRENCH -> "Solde Net Dû"
        AppLanguage.URDU -> "خالص قابل ادا رقم"
    }

    val earnedSalaryTitle: String = when (lang) {
        AppLanguage.ARABIC -> "الراتب المكتسب"
        AppLanguage.ENGLISH -> "Earned Salary"
        AppLanguage.FRENCH -> "Salaire Gagné"
        AppLanguage.URDU -> "کمایا ہوا باقاعدہ تنخواہ"
    }

    val totalSpendingsTitle: String = when (lang) {
        AppLanguage.ARABIC -> "إجمالي الصرفيات"
        AppLanguage.ENGLISH -> "Total Expenses"
        AppLanguage.FRENCH -> "Total Dépenses"
        AppLanguage.URDU -> "کل روزانہ اخراجات"
    }

    val totalDrawsTitle: String = when (lang) {
        AppLanguage.ARABIC -> "إجمالي السحبيات"
        AppLanguage.ENGLISH -> "Total Advances & Draws"
        AppLanguage.FRENCH -> "Total Avances"
        AppLanguage.URDU -> "کل پیشگی رقم"
    }

    val workDaysTitle: String = when (lang) {
        AppLanguage.ARABIC -> "أيام العمل الفعلي"
        AppLanguage.ENGLISH -> "Actual Work Days"
        AppLanguage.FRENCH -> "Jours Travaillés"
        AppLanguage.URDU -> "کام کے دن"
    }

    val absenceDaysTitle: String = when (lang) {
        AppLanguage.ARABIC -> "أيام الغياب"
        AppLanguage.ENGLISH -> "Absence Days"
        AppLanguage.FRENCH -> "Jours d'absence"
        AppLanguage.URDU -> "غير حاضری کے دن"
    }

    // --- Action Buttons ---
    val addSpending: String = when (lang) {
        // The emoji is part of the literal itself and sits at the end in all four branches.
        // Changing the icon means editing four strings, and the button text and icon cannot be
        // styled apart from this value.
        AppLanguage.ARABIC -> "صرفة يومية 💵"
        AppLanguage.ENGLISH -> "Daily Expense 💵"
        AppLanguage.FRENCH -> "Dépense Quotidienne 💵"
        AppLanguage.URDU -> "روزانہ خرچہ 💵"
    }

    val addDraw: String = when (lang) {
        AppLanguage.ARABIC -> "سحبية سلفة 🏧"
        AppLanguage.ENGLISH -> "Advance / Draw 🏧"
        AppLanguage.FRENCH -> "Avance / Acompte 🏧"
        AppLanguage.URDU -> "پیشگی رقم 🏧"
    }

    val addAbsence: String = when (lang) {
        AppLanguage.ARABIC -> "تسجيل غياب ❌"
        AppLanguage.ENGLISH -> "Record Absence ❌"
        AppLanguage.FRENCH -> "Marquer Absence ❌"
        AppLanguage.URDU -> "غير حاضری درج کریں ❌"
    }

    val fullStatement: String = when (lang) {
        AppLanguage.ARABIC -> "كشف الحساب الشامل 📑"
        AppLanguage.ENGLISH -> "Full Statement 📑"
        AppLanguage.FRENCH -> "Relevé de Compte 📑"
        AppLanguage.URDU -> "مکمل کھاتہ بيان 📑"
    }

    val exportPdf: String = when (lang) {
        AppLanguage.ARABIC -> "طباعة / تصدير PDF 📄"
        AppLanguage.ENGLISH -> "Print / Export PDF 📄"
        AppLanguage.FRENCH -> "Imprimer / Exporter PDF 📄"
        AppLanguage.URDU -> "پی ڈی ایف ایکسپورٹ 📄"
    }

    val checkUpdates: String = when (lang) {
        AppLanguage.ARABIC -> "فحص التحديثات المباشرة 🔄"
        AppLanguage.ENGLISH -> "Check Live Updates 🔄"
        AppLanguage.FRENCH -> "Vérifier Mises à jour 🔄"
        AppLanguage.URDU -> "لائیو اپڈیٹ چیک کریں 🔄"
    }

    // --- Console & Tabs ---
    val settingsAndControl: String = when (lang) {
        AppLanguage.ARABIC -> "الإعدادات والتحكم ⚙️"
        AppLanguage.ENGLISH -> "Settings & Control ⚙️"
        AppLanguage.FRENCH -> "Paramètres & Contrôle ⚙️"
        AppLanguage.URDU -> "سیٹنگز اور کنٹرول ⚙️"
    }

    val devInfoTitle: String = when (lang) {
        AppLanguage.ARABIC -> "معلومات المطور والتحديثات ℹ️"
        AppLanguage.ENGLISH -> "Developer & Live Updates ℹ️"
        AppLanguage.FRENCH -> "Développeur & Mises à jour ℹ️"
        AppLanguage.URDU -> "ڈیولپر اور اپڈیٹس معلومات ℹ️"
    }

    val userTab: String = when (lang) {
        // These texts match userSettingsTitle in the Arabic and Urdu branches but not in English
        // or French. The two are independent properties, so keep them in step by hand if they
        // should agree.
        AppLanguage.ARABIC -> "معلومات المستخدم"
        AppLanguage.ENGLISH -> "User Profile"
        AppLanguage.FRENCH -> "Profil Utilisateur"
        AppLanguage.URDU -> "صارف کی معلومات"
    }

    val systemTab: String = when (lang) {
        // This holds exactly the same four texts as systemSettingsTitle. They are separate values,
        // so changing one does not change the other.
        AppLanguage.ARABIC -> "إعدادات التطبيق"
        AppLanguage.ENGLISH -> "App Settings"
        AppLanguage.FRENCH -> "Paramètres de l'application"
        AppLanguage.URDU -> "ایپ سیٹنگز"
    }

    val employeeNameLabel: String = when (lang) {
        // Label texts such as this one end in a colon in every branch. They are meant to sit
        // directly before an input or value, which this class does not supply.
        AppLanguage.ARABIC -> "اسم الموظف الكريم:"
        AppLanguage.ENGLISH -> "Employee Name:"
        AppLanguage.FRENCH -> "Nom de l'employé:"
        AppLanguage.URDU -> "ملازم کا نام:"
    }

    val monthlySalaryLabel: String = when (lang) {
        AppLanguage.ARABIC -> "الراتب الشهري الأساسي:"
        AppLanguage.ENGLISH -> "Basic Monthly Salary:"
        AppLanguage.FRENCH -> "Salaire Mensuel de Base:"
        AppLanguage.URDU -> "بنیادی ماہانہ تنخواہ:"
    }

    val currencyLabel: String = when (lang) {
        AppLanguage.ARABIC -> "العملة الرئيسية للراتب والحسابات 💱:"
        AppLanguage.ENGLISH -> "Main Currency for Calculations 💱:"
        AppLanguage.FRENCH -> "Devise Principale 💱:"
        AppLanguage.URDU -> "بنیادی کرنسی 💱:"
    }

    val quickCurrencySelect: String = when (lang) {
        // Only the Arabic and English branches carry the extra parenthetical note. The French and
        // Urdu branches are plain, so the four languages do not say the same thing here.
        AppLanguage.ARABIC -> "اختر العملة بسرعة (جاهز للنشر على Google Play):"
        AppLanguage.ENGLISH -> "Quick Currency Selection (Google Play Ready):"
        AppLanguage.FRENCH -> "Sélection Rapide de Devise:"
        AppLanguage.URDU -> "فوری کرنسی منتخب کریں:"
    }

    val appLanguageLabel: String = when (lang) {
        AppLanguage.ARABIC -> "🌐 لغة التطبيق (App Language):"
        AppLanguage.ENGLISH -> "🌐 Application Language:"
        AppLanguage.FRENCH -> "🌐 Langue de l'application:"
        AppLanguage.URDU -> "🌐 ایپ کی زبان:"
    }

    val saveBtn: String = when (lang) {
        AppLanguage.ARABIC -> "حفظ الحساب"
        AppLanguage.ENGLISH -> "Save Settings"
        AppLanguage.FRENCH -> "Enregistrer"
        AppLanguage.URDU -> "سیٹنگز محفوظ کریں"
    }

    val cancelBtn: String = when (lang) {
        AppLanguage.ARABIC -> "إلغاء"
        AppLanguage.ENGLISH -> "Cancel"
        AppLanguage.FRENCH -> "Annuler"
        AppLanguage.URDU -> "منسوخ کریں"
    }

    val recentTransactionsHeader: String = when (lang) {
        AppLanguage.ARABIC -> "سجل العمليات الأخيرة"
        AppLanguage.ENGLISH -> "Recent Transactions Log"
        AppLanguage.FRENCH -> "Historique des Transactions"
        AppLanguage.URDU -> "حالیہ لین دین کا ریکارڈ"
    }

    val noTransactionsYet: String = when (lang) {
        AppLanguage.ARABIC -> "لا توجد عمليات مسجلة حتى الآن"
        AppLanguage.ENGLISH -> "No transactions recorded yet"
        AppLanguage.FRENCH -> "Aucune transaction enregistrée"
        AppLanguage.URDU -> "ابھی تک کوئی لین دین ریکارڈ نہیں ہوا"
    }

    // --- Settings Screen ---
    val systemSettingsTitle: String = when (lang) {
        AppLanguage.ARABIC -> "إعدادات التطبيق"
        AppLanguage.ENGLISH -> "App Settings"
        AppLanguage.FRENCH -> "Paramètres de l'application"
        AppLanguage.URDU -> "ایپ سیٹنگز"
    }

    val systemSettingsSubtitle: String = when (lang) {
        // Each subtitle lists three items in one literal. Separators follow each script's own
        // punctuation: the Arabic branch uses the Arabic comma, Urdu its own comma, and English
        // and French the Latin comma.
        AppLanguage.ARABIC -> "الراتب الشهري الأساسي، العملة، الاستقطاعات"
        AppLanguage.ENGLISH -> "Base salary, currency, deductions"
        AppLanguage.FRENCH -> "Salaire de base, devise, déductions"
        AppLanguage.URDU -> "بنیادی تنخواہ، کرنسی اور کٹوتیاں"
    }

    val userSettingsTitle: String = when (lang) {
        AppLanguage.ARABIC -> "معلومات المستخدم"
        AppLanguage.ENGLISH -> "User Information"
        AppLanguage.FRENCH -> "Informations Utilisateur"
        AppLanguage.URDU -> "صارف کی معلومات"
    }

    val userSettingsSubtitle: String = when (lang) {
        AppLanguage.ARABIC -> "اسم الموظف الكريم، الرصيد والحماية"
        AppLanguage.ENGLISH -> "Employee name, opening balance & security"
        AppLanguage.FRENCH -> "Nom de l'employé, solde et sécurité"
        AppLanguage.URDU -> "ملازم کا نام، بیلنس اور سیکیورٹی"
    }

    val liveUpdatesTitle: String = when (lang) {
        AppLanguage.ARABIC -> "تحديثات التطبيق"
        AppLanguage.ENGLISH -> "App Live Updates"
        AppLanguage.FRENCH -> "Mises à jour en direct"
        AppLanguage.URDU -> "ایپ کی جدید ترین اپ ڈیٹس"
    }

    val liveUpdatesSubtitle: String = when (lang) {
        AppLanguage.ARABIC -> "فحص وتحديث التطبيق لأحدث إصدار"
        AppLanguage.ENGLISH -> "Check and update to the latest version"
        AppLanguage.FRENCH -> "Vérifier et mettre à jour l'application"
        AppLanguage.URDU -> "ایپ کا نیا ورژن چیک کریں"
    }

    val currentVersionText: String = when (lang) {
        // The version tag is typed into each of the four literals rather than read from a single
        // source. A version change has to be repeated in every branch, or the languages will
        // disagree.
        AppLanguage.ARABIC -> "🏷️ رقم الإصدار الحالي: v1.3.1 (مستقر)"
        AppLanguage.ENGLISH -> "🏷️ Current Version: v1.3.1 (Stable)"
        AppLanguage.FRENCH -> "🏷️ Version Actuelle: v1.3.1 (Stable)"
        AppLanguage.URDU -> "🏷️ موجودہ ورژں: v1.3.1 (مستحکم)"
    }

    // --- Backup & Restore ---
    val backupRestoreSection: String = when (lang) {
        AppLanguage.ARABIC -> "💾 النسخ الاحتياطي واستعادة البيانات"
        AppLanguage.ENGLISH -> "💾 Data Backup & Restore"
        AppLanguage.FRENCH -> "💾 Sauvegarde & Restauration"
        AppLanguage.URDU -> "💾 ڈیٹا بیک اپ اور بحالی"
    }

    val createBackupBtn: String = when (lang) {
        // The parenthesised extension is a Latin run inside right-to-left text. See the
        // bidirectional note on appTitle for why its displayed position can differ from its place
        // in the literal.
        AppLanguage.ARABIC -> "حفظ نسخة من قاعدة البيانات (.db)"
        AppLanguage.ENGLISH -> "Backup Database File (.db)"
        AppLanguage.FRENCH -> "Sauvegarder la base de données (.db)"
        AppLanguage.URDU -> "ڈیٹا بیس فائل کا بیک اپ لیں (.db)"
    }

    val restoreBackupBtn: String = when (lang) {
        AppLanguage.ARABIC -> "استعادة قاعدة البيانات من ملف (.db)"
        AppLanguage.ENGLISH -> "Restore from Database File (.db)"
        AppLanguage.FRENCH -> "Restaurer à partir du fichier (.db)"
        AppLanguage.URDU -> "ڈیٹا بیس فائل (.db) سے بحال کریں"
    }

    val restoreByPasteBtn: String = when (lang) {
        AppLanguage.ARABIC -> "استعادة بلصق نص النسخة 📋"
        AppLanguage.ENGLISH -> "Restore by Pasting Text 📋"
        AppLanguage.FRENCH -> "Restaurer en collant le texte 📋"
        AppLanguage.URDU -> "بیک اپ متن پیسٹ کر کے بحال کریں 📋"
    }

    val pasteBackupTitle: String = when (lang) {
        AppLanguage.ARABIC -> "لصق نص النسخة الاحتياطية"
        AppLanguage.ENGLISH -> "Paste Backup Text"
        AppLanguage.FRENCH -> "Coller le texte de sauvegarde"
        AppLanguage.URDU -> "بیک اپ متن پیسٹ کریں"
    }

    val pasteBackupHint: String = when (lang) {
        // The English and French hints name the pasted format as JSON, while the Arabic and Urdu
        // hints describe it only as exported text or code. The wording is not a literal
        // translation across branches.
        AppLanguage.ARABIC -> "قم بلصق محتوى الكود أو النص الذي تم حفظه عند التصدير هنا..."
        AppLanguage.ENGLISH -> "Paste the exported backup JSON text or code here..."
        AppLanguage.FRENCH -> "Collez le texte JSON exporté ici..."
        AppLanguage.URDU -> "یہاں ایکسپورٹ کیا گیا بیک اپ متن پیسٹ کریں..."
    }

    val confirmRestoreBtn: String = when (lang) {
        AppLanguage.ARABIC -> "تأكيد الاستعادة والتشغيل 🔄"
        AppLanguage.ENGLISH -> "Confirm & Restore 🔄"
        AppLanguage.FRENCH -> "Confirmer et Restaurer 🔄"
        AppLanguage.URDU -> "تصدیق اور بحال کریں 🔄"
    }

    val backupDescription: String = when (lang) {
        // Each branch is one long literal with no line breaks. Wrapping is left entirely to
        // whatever view displays it. The Arabic text is the longest of the four, so layout should
        // be checked against that branch first.
        AppLanguage.ARABIC -> "يتم حفظ واستعادة ملف قاعدة البيانات (.db) مباشرة لضمان الاحتفاظ بكافة سجلاتك وحسابات الراتب بأمان وبكل بساطة. عند الاستعادة يتم إغلاق الاتصال بالقاعدة مؤقتاً لضمان سلامة التحديث وإعادة التشغيل."
        AppLanguage.ENGLISH -> "Directly backup and restore your database file (.db). During restore, the connection is temporarily closed to ensure safe replacement and restart."
        AppLanguage.FRENCH -> "Sauvegardez et restaurez directement le fichier de base de données (.db). Connexion temporairement fermée lors de la restauration."
        AppLanguage.URDU -> "ڈیٹا بیس فائل (.db) کا براہ راست بیک اپ لیں اور بحال کریں۔ بحالی کے دوران کنکشن عارضی طور پر بند کیا جاتا ہے۔"
    }

    // --- Objective ---
    val appObjective: String = when (lang) {
        // All four branches open with the same emoji and then a localized goal sentence. This is
        // the last property initialised, so it is ready only after every earlier string has been
        // built.
        AppLanguage.ARABIC -> "🎯 الهدف: نظام محاسبي وذكاء اصطناعي صوتي شامل لإدارة مستحقات وراتب العمال والموظفين بدقة تامة."
        AppLanguage.ENGLISH -> "🎯 Goal: Smart accounting system & voice AI to calculate workers' salary and dues with complete accuracy."
        AppLanguage.FRENCH -> "🎯 Objectif: Système comptable intelligent pour calculer les salaires des travailleurs avec précision."
        AppLanguage.URDU -> "🎯 مقصد: سمارٹ اکاؤنٹنگ اور وائس اے آئی سسٹم تاکہ ورکرز کی تنخواہ کا درست حساب رکھا جا سکے۔"
    }
}
