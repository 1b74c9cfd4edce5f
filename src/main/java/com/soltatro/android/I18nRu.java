/*
 * Supplies the Russian display text for Android string resource ids from an in-memory table. A
 * static initializer fills a HashMap once, when the class is initialized, and text looks up an id
 * in it and returns the stored string. Class initialization finishes before text can run, so any
 * lookup sees the filled table. Values include plain labels, fragments that start or end with
 * spaces, punctuation or line breaks, and java.util.Formatter patterns with positional
 * placeholders such as %1$s that the caller has to fill. An id without an entry makes text throw
 * rather than return null.
 */
package com.soltatro.android;

import java.util.HashMap;
import java.util.Map;

/** Russian UI texts, keyed by string resource id. */
final class I18nRu {
    /**
     * Maps each resource id, boxed to Integer, to its text. HashMap compares keys by equals, so a
     * boxed id found at lookup matches the boxed id stored here by numeric value, not by object
     * identity. The final modifier fixes only the reference, not the contents. In the shown code
     * only the static block writes to the map and text only reads it. A second put for the same id
     * would silently replace the earlier text, because HashMap keeps one value per key.
     */
    private static final Map<Integer, String> TEXT = new HashMap<>();
    static {
        // Every value is a Java string literal with Cyrillic letters, and some hold typographic
        // symbols or an emoji. The source therefore has to be compiled with the encoding it is
        // saved in, such as UTF-8, or the letters become garbled. The order of the puts does not
        // matter for lookups, since each id is its own key.
        TEXT.put(R.string.kaa_access_active, "Доступ активен");
        TEXT.put(R.string.kaa_access_trial, "Пробный доступ");
        TEXT.put(R.string.kaa_action_back, "Назад");
        TEXT.put(R.string.kaa_action_cancel, "Отмена");
        TEXT.put(R.string.kaa_action_cancel_connection, "Отменить");
        TEXT.put(R.string.kaa_action_connect, "Подключить");
        TEXT.put(R.string.kaa_action_disconnect, "Отключить");
        TEXT.put(R.string.kaa_action_ok, "Понятно");
        TEXT.put(R.string.kaa_country_fr, "Франция");
        TEXT.put(R.string.kaa_country_pl, "Польша");
        // A Formatter pattern with one positional placeholder. Filled with "12.5" it reads "12.5
        // ГБ". The %1$s form names the argument by position, so a translation may move it within
        // the sentence without changing the caller's argument order.
        TEXT.put(R.string.kaa_data_gb, "%1$s ГБ");
        // Holds the same text as kaa_message_ccd062f6ef. Both keys must be edited to keep the
        // wording consistent.
        TEXT.put(R.string.kaa_date_unknown, "Срок действия уточняется");
        // A whole pattern form of the device-time suffix: with "10:30" it gives "10:30 (время
        // устройства)". The fragment kaa_message_1c3918298f holds the same suffix with a leading
        // space for appending instead.
        TEXT.put(R.string.kaa_device_time, "%1$s (время устройства)");
        // A pattern that puts the value after the preposition, such as "До 31.12". The fragment
        // kaa_message_5a347316dd holds only the preposition plus a trailing space, for text built
        // by concatenation.
        TEXT.put(R.string.kaa_expires_at, "До %1$s");
        // Identical to kaa_tv_home_heading further down. Changing one heading leaves the other
        // untouched.
        TEXT.put(R.string.kaa_home_heading, "На связи с KAA");
        TEXT.put(R.string.kaa_language_account, "Язык интерфейса сохраняется в вашем аккаунте KAA.");
        TEXT.put(R.string.kaa_language_action, "Изменить язык");
        TEXT.put(R.string.kaa_language_device, "Выберите язык интерфейса. После входа выбор сохранится в аккаунте.");
        TEXT.put(R.string.kaa_language_failed, "Не удалось сохранить язык аккаунта. Выбор на этом устройстве сохранён; повторите синхронизацию позже.");
        TEXT.put(R.string.kaa_language_saved, "Язык сохранён");
        TEXT.put(R.string.kaa_language_saving, "Сохраняем язык…");
        TEXT.put(R.string.kaa_language_title, "Язык");
        TEXT.put(R.string.kaa_location_main, "Основной");
        // Filled with "2" this gives "Подключение 2". The fragment kaa_message_f45fe5e6d0 holds
        // the same word with a trailing space, and kaa_message_ab71afb97f holds it with no space.
        TEXT.put(R.string.kaa_location_number, "Подключение %1$s");
        // Same text as kaa_message_3fba0ce934. Each id keeps its own copy.
        TEXT.put(R.string.kaa_location_other, "Другие подключения");
        TEXT.put(R.string.kaa_location_reserve, "Резервный");
        TEXT.put(R.string.kaa_login_heading, "Добро пожаловать в KAA");
        // Ends with a colon and a space, so it is a fragment that expects a value appended
        // directly after it. A translation must keep that trailing space or the value runs into
        // the colon.
        TEXT.put(R.string.kaa_message_012061fac2, "Сервер KAA доступен: ");
        TEXT.put(R.string.kaa_message_02df9b00cc, "Готовим новый QR…");
        TEXT.put(R.string.kaa_message_041195c517, "Активируем Пробный доступ…");
        TEXT.put(R.string.kaa_message_04483202f0, "Подключить этот телевизор");
        // Starts with a space and a unit abbreviation, so it only reads as a sentence after a
        // number placed in front of it: "120" followed by this text gives "120 мс. …".
        // kaa_message_d4af0aaf32 is a shorter fragment of the same shape.
        TEXT.put(R.string.kaa_message_04ccb14448, " мс. Эта проверка доступности сама по себе не подтверждает выход через VPN.");
        TEXT.put(R.string.kaa_message_04e2f3452c, "Все выданные устройства уже привязаны к другим установкам. Откройте кабинет KAA для управления устройствами.");
        TEXT.put(R.string.kaa_message_05332eb6e0, "Ссылка, уже привязанная к другому VPN-клиенту, не подойдёт. Управляйте подключениями в кабинете KAA.");
        TEXT.put(R.string.kaa_message_054aa14d1c, "Конфигурации обновлены");
        TEXT.put(R.string.kaa_message_057bcc28ee, "Обновляем подписку…");
        TEXT.put(R.string.kaa_message_05d8da55de, "Последнее использование");
        // The \n escape is one line break, so the hint shows as two lines. The arrows, middle dots
        // and double spaces are literal characters and are part of the layout the text produces.
        TEXT.put(R.string.kaa_message_0639012f42, "↑↓ выбор  ·  OK открыть\n← меню  ·  Назад");
        TEXT.put(R.string.kaa_message_06991b71ca, "Наведите камеру на QR-код в KAA на телевизоре");
        TEXT.put(R.string.kaa_message_0776f73db5, "Пульт — всё, что нужно");
        TEXT.put(R.string.kaa_message_08176f871d, "Поможем с подключением и подпиской");
        // A unit fragment with a leading space, readable only after a number: "5" followed by this
        // text gives "5 мин.".
        TEXT.put(R.string.kaa_message_09c856218d, " мин.");
        TEXT.put(R.string.kaa_message_0a6e0ea5b4, "Как KAA обрабатывает данные");
        TEXT.put(R.string.kaa_message_0b6997bdfb, "Подключение этого телевизора недоступно. Проверьте устройства и лимит вашей подписки.");
        TEXT.put(R.string.kaa_message_0d4abb9985, "Неизвестный протокол");
        TEXT.put(R.string.kaa_message_0d836c1579, "Не указан");
        // The arrow here is a literal character separating menu steps inside the sentence. It is
        // not a formatting marker.
        TEXT.put(R.string.kaa_message_0d8bf3d158, "Отсканируйте QR камерой телефона или в KAA → Профиль → Подключить телевизор. Проверьте код и подтвердите вход в свой аккаунт.");
        TEXT.put(R.string.kaa_message_0da01cdbaf, "Не удалось открыть вход Google. Проверьте Google Play Services и интернет либо войдите по почте.");
        TEXT.put(R.string.kaa_message_0e0264ac6c, "Начнётся при подключении");
        TEXT.put(R.string.kaa_message_0eba8634b4, "QR-код телевизора нужно сканировать в приложении KAA на телефоне.");
        TEXT.put(R.string.kaa_message_0ebfc4fd16, "Обычно подключение появляется автоматически после входа. Здесь можно ввести персональную ссылку KAA, созданную отдельно для этого телевизора.");
        TEXT.put(R.string.kaa_message_0f1e103ec0, "Не удалось отправить письмо с кодом. Попробуйте позже или обратитесь в поддержку KAA.");
        TEXT.put(R.string.kaa_message_0fc2a0713e, "Назад на главную");
        TEXT.put(R.string.kaa_message_0ff13535b1, "Ваша подписка");
        // The name in guillemets is plain text inside the message, not a lookup of another entry.
        // If that screen is renamed, every message quoting it has to be edited by hand, and many
        // entries below quote it.
        TEXT.put(R.string.kaa_message_10c4e4d845, "Не удалось подтвердить доступ. Войдите в KAA заново или обновите подключение в «Подписка и устройства».");
        TEXT.put(R.string.kaa_message_1163d91e05, "Обработка и защита данных");
        TEXT.put(R.string.kaa_message_11f5489588, "Не удалось выполнить действие. Откройте «Подписка и устройства», проверьте доступ и повторите. Если ошибка сохраняется, обратитесь в поддержку KAA.");
        TEXT.put(R.string.kaa_message_120d9d9dba, "Удалить устройство");
        TEXT.put(R.string.kaa_message_123ab4ba2a, "Входы в аккаунт");
        TEXT.put(R.string.kaa_message_12b22e564a, "Другой адрес");
        TEXT.put(R.string.kaa_message_145e4b59a4, "Лимит трафика закончился. Откройте «Подписка и устройства», чтобы проверить условия доступа.");
        TEXT.put(R.string.kaa_message_14cae27043, "Срок начнётся при первом VPN-трафике.");
        TEXT.put(R.string.kaa_message_1544086f06, "Войдите в KAA и откройте подписку. Доступный каталог загрузится автоматически.");
        TEXT.put(R.string.kaa_message_176ee1dd5f, "Войти в KAA на телевизоре");
        TEXT.put(R.string.kaa_message_1940b9663c, "Откройте вашу подписку");
        TEXT.put(R.string.kaa_message_19bb65cdf3, "Добавить подключение");
        TEXT.put(R.string.kaa_message_1a315824a1, "Войдите по почте, чтобы использовать подписку на телевизоре. Для нового адреса создадим аккаунт.");
        TEXT.put(R.string.kaa_message_1bad46ec38, "Подключение для этого телефона");
        TEXT.put(R.string.kaa_message_1be23d5037, "Войдите в KAA через свой Google-аккаунт.");
        // Leading space plus parenthesis, meant to follow a time value directly. Compare the
        // pattern form kaa_device_time.
        TEXT.put(R.string.kaa_message_1c3918298f, " (время устройства)");
        TEXT.put(R.string.kaa_message_1d748c603b, "Выйти из KAA?");
        TEXT.put(R.string.kaa_message_1d7ddfd830, "Телевизор получит отдельный вход. Доступ VPN учитывается в лимите устройств вашей подписки.");
        TEXT.put(R.string.kaa_message_1da7e9372e, "Имя");
        TEXT.put(R.string.kaa_message_1e07705ee0, "Выбрать локацию");
        TEXT.put(R.string.kaa_message_20e9b80541, "Профиль добавлен");
        TEXT.put(R.string.kaa_message_215816bf42, "Все");
        // Begins with a line break, so whatever precedes it ends its line and the code label
        // starts a new line. The trailing space separates the label from the code that follows.
        TEXT.put(R.string.kaa_message_2425994a30, "\nКод: ");
        TEXT.put(R.string.kaa_message_259a537a5d, "Открыть локации");
        TEXT.put(R.string.kaa_message_25d7671517, "Подключить VPN");
        TEXT.put(R.string.kaa_message_26b855cc16, "Приложение");
        TEXT.put(R.string.kaa_message_298e41327f, "Повторить загрузку");
        TEXT.put(R.string.kaa_message_299be436cd, "Через подписку или персональную ссылку");
        TEXT.put(R.string.kaa_message_2ab73c77f8, "VPN отключится, сохранённая ссылка будет удалена с телефона. Подписка и устройства в аккаунте сохранятся.");
        // A date-time pattern rather than a message. dd, MM, yyyy, HH and mm are pattern letters
        // for two-digit day, two-digit month, four-digit year, 24-hour hour and minutes. The
        // single quotes mark the suffix as literal text that the formatter prints unchanged. A
        // translation must keep the letters and quotes exactly.
        TEXT.put(R.string.kaa_message_2b8c9cef24, "dd.MM.yyyy HH:mm 'МСК'");
        TEXT.put(R.string.kaa_message_2c8f8153aa, "Эта ссылка уже привязана к другому устройству. Создайте отдельное подключение в KAA.");
        TEXT.put(R.string.kaa_message_2e29ee032c, "Устройства");
        TEXT.put(R.string.kaa_message_2f8d517e9b, "Только на этом телефоне");
        TEXT.put(R.string.kaa_message_2fe8f2fd72, "Сохранено");
        TEXT.put(R.string.kaa_message_3069d23ec4, "Достигнут лимит устройств. Откройте «Подписка и устройства», удалите ненужное подключение или выберите тариф с большим количеством устройств.");
        TEXT.put(R.string.kaa_message_3135c4f4e0, "Попробуйте другой запрос или фильтр.");
        TEXT.put(R.string.kaa_message_3190b1a948, "Все доступные локации обновляются автоматически.");
        TEXT.put(R.string.kaa_message_31b581ee63, "Для подключения этого телефона");
        TEXT.put(R.string.kaa_message_327c71e1df, "Входим в KAA…");
        TEXT.put(R.string.kaa_message_32a7ddcd46, "Подключение ещё не добавлено");
        TEXT.put(R.string.kaa_message_3364af49d2, "Выйти из аккаунта");
        TEXT.put(R.string.kaa_message_33d59927fb, "Обновить локации");
        TEXT.put(R.string.kaa_message_344ad3c4e3, "Этот вход в KAA завершён. Подписки и устройства сохранены.");
        TEXT.put(R.string.kaa_message_3708cb3ce8, "Данные, устройства и входы в KAA");
        TEXT.put(R.string.kaa_message_37aaaaae23, "Подключение готовится");
        TEXT.put(R.string.kaa_message_37ac3b661d, "Готовим подключение…");
        TEXT.put(R.string.kaa_message_3a107e2f90, "Сессия завершена. Войдите снова — VPN и конфигурации сохранены.");
        TEXT.put(R.string.kaa_message_3ae423b7a1, "VPN отключён");
        TEXT.put(R.string.kaa_message_3ba8eaa5d6, "Политика конфиденциальности");
        TEXT.put(R.string.kaa_message_3c7e260dd2, "Локации не найдены");
        TEXT.put(R.string.kaa_message_3e3946c5c6, "Трафик за весь срок");
        TEXT.put(R.string.kaa_message_3f5fa01331, "Не удалось выполнить действие. Обновите статус в «Подписка и устройства» и повторите. Если ошибка сохраняется, обратитесь в поддержку KAA.");
        TEXT.put(R.string.kaa_message_3fadead314, "Обновляем статус доступа…");
        TEXT.put(R.string.kaa_message_3fba0ce934, "Другие подключения");
        TEXT.put(R.string.kaa_message_40dbb1a2e5, "Поддержка KAA");
        TEXT.put(R.string.kaa_message_42228c06d1, "Ваш email");
        TEXT.put(R.string.kaa_message_42c6778f94, "Резервные");
        TEXT.put(R.string.kaa_message_43f9e15382, "Войти в KAA на телевизоре?");
        TEXT.put(R.string.kaa_message_444f9dc1ac, "Подключения Пробного доступа");
        TEXT.put(R.string.kaa_message_44e2df8d3e, "Завершён");
        // Starts with a period and a space, so it continues a sentence whose first part, such as
        // an account address, comes just before it.
        TEXT.put(R.string.kaa_message_45dbaf2c4f, ". Это свяжет Google с вашим аккаунтом KAA и сохранит подписки и устройства.");
        TEXT.put(R.string.kaa_message_460853fa52, "Устройства пока не добавлены.");
        TEXT.put(R.string.kaa_message_464e3cce4b, "При включённом VPN выбранная локация переключится автоматически. Неподдерживаемые протоколы отмечены в списке.");
        TEXT.put(R.string.kaa_message_4774334eda, "Подключение для этого телевизора");
        TEXT.put(R.string.kaa_message_4794a14c45, "Приложение направляет интернет-трафик устройства через выбранный сервер KAA. Для лимитов и диагностики учитываются объём трафика, время подключения и идентификатор установки. История посещённых сайтов в приложении не собирается. Продолжая, вы разрешаете создать VPN-соединение.");
        TEXT.put(R.string.kaa_message_48989e029b, "Открыть подписку");
        TEXT.put(R.string.kaa_message_48a69f9641, "Не удалось прочитать QR-вход. Используйте почту или повторите позже.");
        TEXT.put(R.string.kaa_message_48db2fee44, "Открываем профиль…");
        TEXT.put(R.string.kaa_message_48fef8e447, "Готов к подключению");
        TEXT.put(R.string.kaa_message_498ef5f916, "Подключение Пробного доступа недоступно. Обновите статус в «Подписка и устройства».");
        TEXT.put(R.string.kaa_message_4a3b61fd81, "Браузер");
        TEXT.put(R.string.kaa_message_4b19298ea7, "Начните с KAA");
        TEXT.put(R.string.kaa_message_4b2f0b6ebb, "Вход через Google ещё настраивается. Пока используйте вход по почте.");
        // Two leading line breaks leave a blank line before the label. The trailing space
        // separates the label from the account value appended after it.
        TEXT.put(R.string.kaa_message_4bb4a45985, "\n\nАккаунт: ");
        TEXT.put(R.string.kaa_message_4c9a488058, "Или откройте app.service.example/tv на телефоне и введите код. Пароль и код из письма на телевизор передавать не нужно.");
        TEXT.put(R.string.kaa_message_4ce3d392bd, "Подключение этого устройства перестанет работать.");
        TEXT.put(R.string.kaa_message_4d50f3729a, "Сохранённых устройств пока нет.");
        TEXT.put(R.string.kaa_message_4eb01861a6, "Доступ по этой ссылке недоступен. Откройте «Подписка и устройства» и проверьте статус доступа.");
        TEXT.put(R.string.kaa_message_4f293e3da5, "Не удалось подтвердить результат. Проверьте состояние входа на телевизоре.");
        TEXT.put(R.string.kaa_message_4f961894b3, "Отправляем код…");
        TEXT.put(R.string.kaa_message_4fc329eead, "Завершить этот вход");
        // One of three phrasings of the same notice with different punctuation: a comma and lower
        // case here, a middle dot and capital on kaa_message_8371e71d37, and a standalone sentence
        // on kaa_message_f32bde33be. Each id keeps its exact punctuation because it joins
        // different surrounding text.
        TEXT.put(R.string.kaa_message_512208dc39, ", пока не поддерживается");
        TEXT.put(R.string.kaa_message_514ef7e4fa, "Выбрать тариф");
        TEXT.put(R.string.kaa_message_5189135a61, "Повторить");
        // Ends with a middle dot and a space, so another value is expected right after it on the
        // same line.
        TEXT.put(R.string.kaa_message_51dba22866, "KAA VPN для телевизора · ");
        TEXT.put(R.string.kaa_message_51fe1de4fb, "Адрес: ");
        TEXT.put(R.string.kaa_message_547e528041, "Только на этом телевизоре");
        TEXT.put(R.string.kaa_message_54b9436589, "Эта локация больше не выдаётся. Обновите список и выберите другую.");
        TEXT.put(R.string.kaa_message_558a1b3d3a, "Выберите подключение этого телефона. Ссылка другого VPN-клиента не подойдёт.");
        TEXT.put(R.string.kaa_message_5690c2e63b, "Выйти");
        TEXT.put(R.string.kaa_message_5714fbe831, "Если камера недоступна");
        TEXT.put(R.string.kaa_message_57c5dafe8e, "Нужна персональная ссылка подписки KAA.");
        TEXT.put(R.string.kaa_message_5923eefd86, "Запрос отклонён на телефоне. Можно получить новый QR.");
        // The preposition followed by a trailing space, for concatenation with a date. Dropping
        // the space would glue the date to the word.
        TEXT.put(R.string.kaa_message_5a347316dd, "До ");
        // A suffix that starts with a space and a middle dot, appended after an item label to mark
        // the current sign-in.
        TEXT.put(R.string.kaa_message_5a463b03ce, " · этот вход");
        TEXT.put(R.string.kaa_message_5c88b3995b, "Дневной лимит трафика закончился. Доступ возобновится после обновления лимита.");
        TEXT.put(R.string.kaa_message_5d5364e17d, "Готово к подключению");
        TEXT.put(R.string.kaa_message_5e646490e4, "Подтвердить вход");
        TEXT.put(R.string.kaa_message_604cdb9ce9, "Проверьте email");
        TEXT.put(R.string.kaa_message_610011154b, "Подключение этого телефона недоступно. Проверьте устройства и лимит вашей подписки.");
        TEXT.put(R.string.kaa_message_61f876ccff, "Проверить доступность KAA");
        TEXT.put(R.string.kaa_message_6238265570, "Войдите, чтобы загрузить локации");
        TEXT.put(R.string.kaa_message_62acb91fb0, "Не удалось прочитать ответ KAA. Повторите загрузку позже. Если ошибка сохраняется, обратитесь в поддержку KAA.");
        TEXT.put(R.string.kaa_message_64e7db591b, "Готовим QR…");
        TEXT.put(R.string.kaa_message_65530fd463, "Пауза");
        TEXT.put(R.string.kaa_message_664aeb6d6d, "Соединение с KAA прервалось. Проверьте интернет и обновите статус в «Подписка и устройства» перед повторением действия.");
        TEXT.put(R.string.kaa_message_664ca1c1be, "Завершить вход?");
        // Character for character the same as kaa_message_d5a83211f4. Both start with a line
        // break, so the credit line appears below the preceding text.
        TEXT.put(R.string.kaa_message_67140ec6cf, "\nsing-box 1.12.12 · GPL-3.0");
        TEXT.put(R.string.kaa_message_6754a4e374, "Подтвердите привязку Google");
        TEXT.put(R.string.kaa_message_676fdbab2f, "Мои устройства");
        TEXT.put(R.string.kaa_message_67a5d65e7b, "Не удалось прочитать конфигурацию KAA. Обновите список локаций. Если ошибка сохраняется, обратитесь в поддержку KAA.");
        TEXT.put(R.string.kaa_message_67c6d85f58, "Помощь и диагностика");
        TEXT.put(R.string.kaa_message_68d39bfd15, "Код неверен, истёк или аккаунт недоступен. Проверьте код или запросите новый. Если ошибка повторяется, обратитесь в поддержку KAA.");
        TEXT.put(R.string.kaa_message_6a55ff688d, "Отключение…");
        TEXT.put(R.string.kaa_message_6be97e4122, "VPN отключится, сохранённая ссылка будет удалена с телевизора. Подписка и устройства в аккаунте сохранятся.");
        TEXT.put(R.string.kaa_message_6cfe1460c4, "Устройства VPN");
        TEXT.put(R.string.kaa_message_6d0a87cad7, "Показать адрес для открытия на телефоне");
        TEXT.put(R.string.kaa_message_6d0ae16ce9, "Текущее подключение");
        TEXT.put(R.string.kaa_message_6d5c249677, "Конфиденциальность");
        TEXT.put(R.string.kaa_message_6e896d15d9, "Подключения вашей подписки");
        TEXT.put(R.string.kaa_message_70f81dc7f9, "Аккаунт и подписка");
        TEXT.put(R.string.kaa_message_71038c53bb, "Добавить");
        TEXT.put(R.string.kaa_message_71798b47d8, "Сохранённых входов пока нет.");
        TEXT.put(R.string.kaa_message_71e5e728a0, "Вход на телевизоре подтверждён. Продолжите в KAA на телевизоре.");
        TEXT.put(R.string.kaa_message_71f54425cd, "Слишком много запросов. Подождите минуту и повторите.");
        TEXT.put(R.string.kaa_message_726d1b12e6, "Не удалось открыть KAA");
        TEXT.put(R.string.kaa_message_729a3542fb, "Отсканировать QR на экране KAA для TV");
        TEXT.put(R.string.kaa_message_72c7d0a694, "KAA для Android");
        TEXT.put(R.string.kaa_message_744e1acff3, "Выберите поле и нажмите OK для экранной клавиатуры. Откройте письмо на телефоне и введите код здесь. Telegram не требуется.");
        TEXT.put(R.string.kaa_message_7639f3fbbb, "Поиск локации");
        TEXT.put(R.string.kaa_message_77071033d2, "Подтверждаем телевизор…");
        TEXT.put(R.string.kaa_message_787360776c, "Подключить Пробный доступ");
        TEXT.put(R.string.kaa_message_7996f71149, "Позже");
        TEXT.put(R.string.kaa_message_799ec79665, "Текущие сутки");
        TEXT.put(R.string.kaa_message_7a0eecf658, "Этот запрос уже завершён. Откройте новый QR в KAA на телевизоре.");
        TEXT.put(R.string.kaa_message_7a39bf2576, "Сессию нужно обновить. Повторите действие — новый вход не требуется.");
        TEXT.put(R.string.kaa_message_7bfaaa087f, "После оплаты или изменения подписки");
        TEXT.put(R.string.kaa_message_7c67349854, "Подключение ещё готовится. Повторите загрузку через минуту. Активировать доступ заново не нужно.");
        TEXT.put(R.string.kaa_message_7cce4cd682, "Продлить Основную подписку");
        TEXT.put(R.string.kaa_message_7cf8b75cee, "Вставьте персональную ссылку KAA для этого устройства. Уже привязанная к другому клиенту ссылка не подойдёт: создайте отдельное подключение в кабинете.");
        TEXT.put(R.string.kaa_message_7df1f57d50, "Введите код, показанный рядом с QR на вашем телевизоре.");
        // Holds a title and a body split by one line break, so a single lookup yields two lines.
        TEXT.put(R.string.kaa_message_7f31f1ad66, "Готовим подключение…\nЗагружаем конфигурации KAA. Обычно это занимает меньше минуты.");
        // A suffix fragment with a leading space and middle dot, meant to follow another label on
        // one line.
        TEXT.put(R.string.kaa_message_7f59b161b5, " · без проверки по SMS");
        TEXT.put(R.string.kaa_message_7f6912a09f, "Соединение изменилось во время проверки. Повторите проверку.");
        TEXT.put(R.string.kaa_message_8028e72622, "Подходящих конфигураций Reality/Hysteria2 пока нет. Обновите подписку позже.");
        TEXT.put(R.string.kaa_message_80f48b7684, "Основная подписка");
        TEXT.put(R.string.kaa_message_813678f58a, "Войдите по почте, чтобы начать");
        TEXT.put(R.string.kaa_message_822f9fd9ba, "Телефон");
        TEXT.put(R.string.kaa_message_831428e1f4, "Не удалось прочитать подтверждение Google. Повторите вход.");
        TEXT.put(R.string.kaa_message_83553fb558, "Обновить статус");
        TEXT.put(R.string.kaa_message_8371e71d37, " · Пока не поддерживается");
        TEXT.put(R.string.kaa_message_8441c98aeb, "К подписке");
        TEXT.put(R.string.kaa_message_8486098fca, "Подключение через KAA VPN");
        TEXT.put(R.string.kaa_message_8551e15d79, "Подтверждение Google недействительно или истекло. Начните вход через Google заново либо войдите по почте.");
        TEXT.put(R.string.kaa_message_85d45e8e57, "Продолжить на другом устройстве");
        TEXT.put(R.string.kaa_message_87178062f2, "Не удалось открыть вход Google. Используйте вход по почте.");
        TEXT.put(R.string.kaa_message_87c155b973, "Подключить подписку");
        // Ends with a space, so a device number or name can be appended. kaa_message_dba20ab538
        // holds the same word without the space, for use as a standalone label.
        TEXT.put(R.string.kaa_message_88e444ca6f, "Устройство ");
        TEXT.put(R.string.kaa_message_890dafd350, "Ввести код телевизора");
        TEXT.put(R.string.kaa_message_899c5d6de8, "Отклонить");
        TEXT.put(R.string.kaa_message_89af3b684a, "KAA не ответил вовремя. Проверьте интернет и обновите статус в «Подписка и устройства» перед повторением действия.");
        // The two leading line breaks put a blank line between this sentence and the text before
        // it.
        TEXT.put(R.string.kaa_message_8b335042f4, "\n\nДля доступа к аккаунту на этом устройстве потребуется войти снова. Устройства VPN и подписки сохранятся.");
        TEXT.put(R.string.kaa_message_8b9b473a9d, "Войдите по почте, чтобы использовать подписку на этом телефоне. Для нового адреса создадим аккаунт.");
        TEXT.put(R.string.kaa_message_8be2bbf39a, "Завершить");
        TEXT.put(R.string.kaa_message_8ca17c9fd4, "Локации загрузятся после входа");
        TEXT.put(R.string.kaa_message_8cb970394a, "Проверить изменения сейчас");
        // Feminine form of the confirmed suffix. kaa_message_be86c813e9 is the masculine form, so
        // which id is right depends on the grammatical gender of the noun it follows.
        TEXT.put(R.string.kaa_message_8d702dd7c2, " · подтверждена");
        TEXT.put(R.string.kaa_message_8e0018f5d7, "Код телевизора");
        TEXT.put(R.string.kaa_message_8eed8fa5f6, "Выберите локацию");
        TEXT.put(R.string.kaa_message_8f916f616d, "Не удалось обработать ответ сервера.");
        TEXT.put(R.string.kaa_message_8f9dc3fb01, "Готовится");
        // The emoji lies outside the Basic Multilingual Plane, so in Java it takes two char
        // values. length() of this string counts it twice, which matters for any code that cuts or
        // measures the text by chars.
        TEXT.put(R.string.kaa_message_8fc00d537a, "Оставайтесь на связи с KAA 🐍 — продлите Основную подписку заранее.");
        TEXT.put(R.string.kaa_message_8fc21208a3, "Не удалось установить защищённое соединение с KAA. Проверьте дату и время на устройстве и повторите. Если ошибка сохраняется, обратитесь в поддержку KAA.");
        TEXT.put(R.string.kaa_message_8fc9ab2eeb, "Войти");
        TEXT.put(R.string.kaa_message_90028924db, "Проверяем доступность…");
        TEXT.put(R.string.kaa_message_905e729079, "Дневной лимит закончился. ");
        TEXT.put(R.string.kaa_message_90de203719, "Не удалось прочитать защищённые данные приложения. Перезапустите KAA. Если ошибка повторяется, обратитесь в поддержку.");
        TEXT.put(R.string.kaa_message_92bccd446c, "Google вернул неподдерживаемое подтверждение. Попробуйте вход по почте.");
        TEXT.put(R.string.kaa_message_92cc3bfd2a, "Аккаунт изменился. Откройте подписку и повторите действие.");
        TEXT.put(R.string.kaa_message_93a04c8d58, "Стабильная работа в фоне");
        TEXT.put(R.string.kaa_message_9425e5c1a2, "QR для входа на этом телевизоре");
        TEXT.put(R.string.kaa_message_94b683c81c, "Получить код");
        TEXT.put(R.string.kaa_message_9683f9fe78, "Аккаунт KAA");
        TEXT.put(R.string.kaa_message_97598681e8, "Локации появятся после входа");
        TEXT.put(R.string.kaa_message_97687f31ab, "Откройте этот адрес на телефоне или компьютере:");
        TEXT.put(R.string.kaa_message_97b8783453, "Действует до");
        TEXT.put(R.string.kaa_message_99266faf49, "Управление пультом");
        // Opens with a blank line so the warning stands apart from the code shown before it.
        TEXT.put(R.string.kaa_message_9b8c35375f, "\n\nПодтверждайте, только если этот код показан на вашем телевизоре. Телевизор получит отдельный вход; подключение VPN учитывается в лимите устройств.");
        TEXT.put(R.string.kaa_message_9bd7961bef, "Войти по QR");
        TEXT.put(R.string.kaa_message_9d07daad10, "Срок доступа по приглашению завершён. Откройте «Подписка и устройства», чтобы проверить доступ и выбрать тариф.");
        // A unit suffix with a leading space, such as "3" followed by this text giving "3 ГБ". The
        // pattern kaa_data_gb is the placeholder form of the same unit.
        TEXT.put(R.string.kaa_message_9fd219660f, " ГБ");
        TEXT.put(R.string.kaa_message_a2fbe93a00, "Выберите поддерживаемую конфигурацию Reality или Hysteria2.");
        TEXT.put(R.string.kaa_message_a40513ede5, "Отменить подключение");
        TEXT.put(R.string.kaa_message_a42aee58d6, "Продолжить");
        TEXT.put(R.string.kaa_message_a5a72e4d2b, "Обновите вход в KAA, чтобы подключить этот телефон автоматически.");
        TEXT.put(R.string.kaa_message_a5c8f5f1b5, "Отклоняем запрос…");
        TEXT.put(R.string.kaa_message_a5fab6a79d, "Отменить подключение VPN");
        TEXT.put(R.string.kaa_message_a6a60f97b0, "Доступ");
        TEXT.put(R.string.kaa_message_a6ff3052a3, "Проверка связи с кабинетом");
        TEXT.put(R.string.kaa_message_a867d09548, "Веб-браузер");
        TEXT.put(R.string.kaa_message_a87a4b39c3, "Активен");
        // The capital letters are stored as they are. No case conversion happens in this class.
        TEXT.put(R.string.kaa_message_a90df61219, "ДЛЯ ТЕЛЕВИЗОРА");
        TEXT.put(R.string.kaa_message_ab71afb97f, "Подключение");
        TEXT.put(R.string.kaa_message_abd894bf06, "Почта");
        TEXT.put(R.string.kaa_message_acc6af2a89, "Сессия завершена. Войдите в KAA снова. Сохранённое подключение останется на этом устройстве.");
        // The count of eight is written into the text. Nothing here checks the length of any
        // entered code.
        TEXT.put(R.string.kaa_message_acccd10d6d, "Введите восемь символов кода телевизора");
        TEXT.put(R.string.kaa_message_acdd7ffa33, "Защищённое соединение KAA");
        TEXT.put(R.string.kaa_message_ad3ceaff94, "Выберите подключение этого телевизора. Ссылка другого VPN-клиента не подойдёт.");
        TEXT.put(R.string.kaa_message_ad94907f64, "На главную");
        TEXT.put(R.string.kaa_message_ad9c7d7b0c, "Войдите, чтобы проверить выход через серверы KAA. VPN продолжает работать.");
        TEXT.put(R.string.kaa_message_adb046f715, "Знак KAA");
        TEXT.put(R.string.kaa_message_b06653e82d, "На устройстве не найден браузер.");
        TEXT.put(R.string.kaa_message_b066fda438, "Подключить этот телефон");
        TEXT.put(R.string.kaa_message_b1b2c1e049, "Войдите в KAA, чтобы начать");
        TEXT.put(R.string.kaa_message_b248fecef9, "Оставайтесь на связи с KAA 🐍 — выберите тариф и оформите Основную подписку.");
        TEXT.put(R.string.kaa_message_b283ea8a94, "Связь с кабинетом и сервером");
        TEXT.put(R.string.kaa_message_b3440801a8, "Не удалось обновить локации. Повторим автоматически.");
        TEXT.put(R.string.kaa_message_b375b61e46, "Действие прервано. Обновите статус в «Подписка и устройства» перед повторением действия.");
        TEXT.put(R.string.kaa_message_b3c2f9ac9f, "Отозвано");
        TEXT.put(R.string.kaa_message_b809520c5e, "OK — управление соединением");
        TEXT.put(R.string.kaa_message_ba4d4bf67a, "Не указано");
        TEXT.put(R.string.kaa_message_baa9e1e07a, "Код телевизора KAA");
        TEXT.put(R.string.kaa_message_bb1455236f, "KAA для телевизора");
        TEXT.put(R.string.kaa_message_bc0716f69b, "Не удалось проверить аккаунт. Повторите сканирование QR.");
        TEXT.put(R.string.kaa_message_bce2970c53, "Код придёт в письме. Telegram для входа не требуется.");
        TEXT.put(R.string.kaa_message_bd09b1df23, "Не удалось прочитать сохранённые конфигурации. Обновите подключение в подписке.");
        TEXT.put(R.string.kaa_message_be039e11af, "Вход по почте временно недоступен. Попробуйте позже или обратитесь в поддержку KAA.");
        TEXT.put(R.string.kaa_message_be86c813e9, " · подтверждён");
        TEXT.put(R.string.kaa_message_be99b13612, "Удалить");
        // Ends with a preposition and a space, so an email address is expected to follow directly.
        TEXT.put(R.string.kaa_message_c04883e87c, "Отправим код на ");
        TEXT.put(R.string.kaa_message_c0ad9eb3f4, "Получаем существующее подключение…");
        TEXT.put(R.string.kaa_message_c259efc74c, "Все доступные локации обновляются автоматически");
        TEXT.put(R.string.kaa_message_c38c5b6d37, "Действующего доступа пока нет. Выберите подписку или активируйте Пробный доступ, если он доступен вашему аккаунту.");
        TEXT.put(R.string.kaa_message_c469a13a3d, "Обновляем сведения…");
        TEXT.put(R.string.kaa_message_c52bcd309d, "Подключить это устройство");
        TEXT.put(R.string.kaa_message_c5faa6d4fe, "Войти через Google");
        TEXT.put(R.string.kaa_message_c686c08e54, "Проверить выход через VPN");
        TEXT.put(R.string.kaa_message_c745a3210e, "Регистрация новых аккаунтов временно отключена. Попробуйте позже или обратитесь в поддержку KAA.");
        TEXT.put(R.string.kaa_message_c89b1e9b78, "Проверяем запрос телевизора…");
        TEXT.put(R.string.kaa_message_ca285db3dd, "Состояние");
        TEXT.put(R.string.kaa_message_ca2a34fca9, "Выходим из KAA…");
        TEXT.put(R.string.kaa_message_ca314ff5bf, "Подключение ещё устанавливается. Подождите немного.");
        TEXT.put(R.string.kaa_message_ccd062f6ef, "Срок действия уточняется");
        TEXT.put(R.string.kaa_message_cd503708e1, "Не удалось сохранить отмену входа. Перезапустите KAA и повторите.");
        TEXT.put(R.string.kaa_message_ce2e83b02c, "Камера недоступна. Введите код с экрана телевизора вручную.");
        TEXT.put(R.string.kaa_message_ce3e6aa2df, "Проверьте почту");
        TEXT.put(R.string.kaa_message_cefb72957b, "Не удалось определить это устройство. Откройте KAA заново и повторите подключение.");
        TEXT.put(R.string.kaa_message_cf2d48faf4, "Не удалось связаться с KAA. Проверьте подключение к интернету и повторите. Если VPN уже включён, попробуйте другую локацию.");
        TEXT.put(R.string.kaa_message_d05a7065d9, "Не удалось обновить QR-вход. Проверим ещё раз. Можно войти по почте.");
        TEXT.put(R.string.kaa_message_d137bee310, "Код из письма");
        TEXT.put(R.string.kaa_message_d28ae0616a, "QR не загрузился. Откройте app.service.example/tv на телефоне и введите код.");
        TEXT.put(R.string.kaa_message_d2c134f3fb, "Добавить персональную ссылку");
        TEXT.put(R.string.kaa_message_d34355d9f2, "Связываемся с KAA…");
        TEXT.put(R.string.kaa_message_d40de76d56, "Основные");
        TEXT.put(R.string.kaa_message_d4af0aaf32, " мс. Доступность сама по себе не подтверждает выход через VPN.");
        TEXT.put(R.string.kaa_message_d5000b0731, "Подключение и локации обновляются автоматически…");
        TEXT.put(R.string.kaa_message_d53ed34281, "Отключить VPN");
        TEXT.put(R.string.kaa_message_d587afe8b7, "Завершаем вход…");
        TEXT.put(R.string.kaa_message_d5a83211f4, "\nsing-box 1.12.12 · GPL-3.0");
        TEXT.put(R.string.kaa_message_d5d8357035, "Время запроса истекло или вход отменён. Получите новый QR либо войдите по почте.");
        TEXT.put(R.string.kaa_message_d626c3df66, "Профиль аккаунта");
        TEXT.put(R.string.kaa_message_d8384d96a7, "Устройства Пробного доступа");
        TEXT.put(R.string.kaa_message_d83b360a72, "Если VPN отключается при блокировке экрана: настройки Android → приложения → KAA VPN → батарея → разрешите работу в фоне. Названия пунктов в HyperOS и MagicOS могут отличаться.");
        TEXT.put(R.string.kaa_message_d8785f5909, "Завершить вход на устройстве");
        TEXT.put(R.string.kaa_message_d8a3b5b9db, "Не удалось открыть камеру. Разрешите доступ к камере для KAA в настройках или введите код телевизора вручную.");
        TEXT.put(R.string.kaa_message_d8f004fa04, "Для подключения этого телевизора");
        TEXT.put(R.string.kaa_message_db60efd801, "Введите код из письма KAA");
        TEXT.put(R.string.kaa_message_dba20ab538, "Устройство");
        TEXT.put(R.string.kaa_message_dbf0d94d7a, "Не удалось обновить сессию KAA. Перезапустите приложение и повторите действие. Если ошибка сохраняется, обратитесь в поддержку.");
        TEXT.put(R.string.kaa_message_dc04ce24cd, "Выход через VPN KAA пока не подтверждён. Попробуйте другую локацию.");
        TEXT.put(R.string.kaa_message_dcb6882b09, "Выход через VPN KAA подтверждён сервером.");
        TEXT.put(R.string.kaa_message_dcb78d2653, "Не удалось завершить запрос к KAA. Проверьте интернет и обновите статус в «Подписка и устройства» перед повторением действия.");
        TEXT.put(R.string.kaa_message_de7d179377, "Польша");
        TEXT.put(R.string.kaa_message_df18591285, "Нужна персональная ссылка подписки KAA. Скопируйте её для этого устройства в личном кабинете.");
        // A connector with spaces on both sides, placed between two numbers: "2", then this text,
        // then "5" gives "2 из 5". The pattern kaa_count_used_of does the same with placeholders.
        TEXT.put(R.string.kaa_message_e029cc4b39, " из ");
        TEXT.put(R.string.kaa_message_e04cdcf523, "Обновляем локации…");
        TEXT.put(R.string.kaa_message_e0ea55c699, "Франция");
        TEXT.put(R.string.kaa_message_e17b2fbeda, "Это не QR-код подключения телевизора KAA. Откройте вход по QR-коду в KAA на телевизоре и отсканируйте новый код.");
        TEXT.put(R.string.kaa_message_e2100eb045, "Ваш интернет. На большом экране.");
        // Begins with a space, so a protocol name is expected immediately before it to complete
        // the sentence.
        TEXT.put(R.string.kaa_message_e3c0a8d43f, " пока не поддерживается в KAA для Android. Выберите Reality или Hysteria2.");
        // A trailing-space fragment, while kaa_quota_resets_at holds a full pattern that already
        // includes the same word before its placeholder.
        TEXT.put(R.string.kaa_message_e54f7727d5, "Обновится ");
        TEXT.put(R.string.kaa_message_e557ebbf30, "Локации обновляются автоматически");
        // A Formatter pattern that takes a floating-point number rounded to two decimals: 3.14159
        // gives "3.14 ГБ". Formatter uses the decimal separator of the locale it is given, so a
        // Russian locale prints "3,14 ГБ". It needs a numeric argument: a String passed here makes
        // Formatter throw IllegalFormatConversionException, unlike the %1$s entries, which accept
        // any object.
        TEXT.put(R.string.kaa_message_e5efdab449, "%.2f ГБ");
        TEXT.put(R.string.kaa_message_e645b8b3e0, "Подключение этого телефона отозвано.");
        // The ten-minute figure is literal text, not a placeholder, so no value fills it in when
        // the text is shown.
        TEXT.put(R.string.kaa_message_e67ba0566b, "Он действует 10 минут. Если письма нет, проверьте папку «Спам».");
        TEXT.put(R.string.kaa_message_e91e319f6d, "Стрелки перемещают фокус, OK выбирает действие, «Назад» возвращает на главную. Системный диалог VPN подтверждается пультом. Если устройство ограничивает работу в фоне, разрешите её для KAA в настройках Android.");
        TEXT.put(R.string.kaa_message_e949e6a63e, "Тип входа");
        // Ends with a trailing space, so a remaining time, for example "5" and then the minutes
        // fragment kaa_message_09c856218d, can follow to finish the sentence.
        TEXT.put(R.string.kaa_message_e998c83e7c, "Подтвердите вход на телефоне. Код действует ещё ");
        TEXT.put(R.string.kaa_message_e9a8dee402, "Вход на устройстве завершён");
        TEXT.put(R.string.kaa_message_e9eb92b50e, "Небезопасная конфигурация TLS отклонена. Обновите список локаций или обратитесь в поддержку KAA.");
        TEXT.put(R.string.kaa_message_ea1ba1436b, "Войти в KAA");
        TEXT.put(R.string.kaa_message_ea32426b29, "Получаем устройства…");
        TEXT.put(R.string.kaa_message_eaa18cd1cc, "VPN подключён");
        TEXT.put(R.string.kaa_message_eb5a7dae9d, "Откройте подписку и устройства");
        TEXT.put(R.string.kaa_message_ec01eab974, "Запрос телевизора отклонён");
        TEXT.put(R.string.kaa_message_ed0a4d853a, "После изменения подписки вернитесь в KAA на телевизоре и обновите статус.");
        TEXT.put(R.string.kaa_message_ed9e94e43e, "Удаляем устройство…");
        TEXT.put(R.string.kaa_message_ee8ae3d8bd, "Обновляем доступные локации…");
        TEXT.put(R.string.kaa_message_eefe75d2c4, "Войдите по почте, чтобы использовать подписку на этом телевизоре. Для нового адреса создадим аккаунт.");
        TEXT.put(R.string.kaa_message_ef2a1fecb9, "Подключение ещё готовится. Подождите немного.");
        TEXT.put(R.string.kaa_message_efac837f0f, "Подтверждение маршрута сервером KAA");
        TEXT.put(R.string.kaa_message_f018f4925f, "Персональная ссылка KAA");
        TEXT.put(R.string.kaa_message_f143eeaaba, "Обновите вход в KAA, чтобы подключить этот телевизор автоматически.");
        TEXT.put(R.string.kaa_message_f15db33b3d, "Войти или проверить доступ");
        TEXT.put(R.string.kaa_message_f172abbb24, "При включённом VPN локация переключится автоматически.");
        TEXT.put(R.string.kaa_message_f211f2bf6f, "Сначала подключите VPN.");
        TEXT.put(R.string.kaa_message_f32bde33be, "Пока не поддерживается в KAA для Android");
        TEXT.put(R.string.kaa_message_f3cd6da7b8, "Получить новый QR");
        TEXT.put(R.string.kaa_message_f42f834967, "Войти по почте");
        // With its trailing space this word takes an appended number or name.
        // kaa_message_ab71afb97f is the bare label and kaa_location_number the placeholder
        // pattern.
        TEXT.put(R.string.kaa_message_f45fe5e6d0, "Подключение ");
        TEXT.put(R.string.kaa_message_f61b7fef96, "Подключение этого телевизора отозвано.");
        TEXT.put(R.string.kaa_message_f6612bd9f1, "Отозвать доступ?");
        TEXT.put(R.string.kaa_message_f66b7c67cb, "Не привязан");
        TEXT.put(R.string.kaa_message_f6cb26f921, "Подключить телевизор");
        TEXT.put(R.string.kaa_message_f79d3bf315, "Вход в аккаунт и подключение VPN — разные действия. Завершение входа не удаляет устройство из подписки.");
        // A prefix fragment with a trailing space. kaa_quota_used_of holds the complete
        // used-of-total sentence as one pattern.
        TEXT.put(R.string.kaa_message_f7d593e6c4, "Использовано ");
        TEXT.put(R.string.kaa_message_f8dddb538e, "Вход на телевизоре отменён.");
        TEXT.put(R.string.kaa_message_f94cb64a07, "Вход по QR сейчас недоступен. Повторите позже или войдите по почте.");
        // Starts with a comma, so it is appended straight after an item name, for example to mark
        // a location as selected.
        TEXT.put(R.string.kaa_message_fc0ea36228, ", выбрана");
        TEXT.put(R.string.kaa_message_fce59fcd51, "Эти протоколы пока не поддерживаются в KAA для Android. Доступные конфигурации показаны в «Локации».");
        TEXT.put(R.string.kaa_message_fd48347912, "Войдите в KAA, чтобы подтвердить телевизор.");
        TEXT.put(R.string.kaa_message_ff185c21de, "Сервис KAA временно недоступен. Подождите немного, обновите статус в «Подписка и устройства» и повторите.");
        TEXT.put(R.string.kaa_message_ffd8381af0, "Срок, трафик и подключённые устройства");
        TEXT.put(R.string.kaa_message_ffe41102c8, "Введите код из письма");
        TEXT.put(R.string.kaa_nav_help, "Помощь");
        TEXT.put(R.string.kaa_nav_home, "Главная");
        TEXT.put(R.string.kaa_nav_locations, "Локации");
        TEXT.put(R.string.kaa_nav_subscription, "Подписка");
        TEXT.put(R.string.kaa_notification_settings, "Настройки уведомлений VPN");
        TEXT.put(R.string.kaa_notification_settings_hint, "Показ уведомления на экране блокировки и в шторке настраивается в Android. VPN продолжит работать в фоне.");
        TEXT.put(R.string.kaa_progress_connect, "Подключаем VPN…");
        TEXT.put(R.string.kaa_progress_wait, "Подождите…");
        // One placeholder at the end of the sentence, for the time the daily limit resets: "09:00"
        // gives "…Обновится 09:00".
        TEXT.put(R.string.kaa_quota_resets_at, "Дневной лимит закончился. Обновится %1$s");
        // Two positional placeholders, used then total: arguments "1.5" and "10" give
        // "Использовано 1.5 из 10 ГБ". If the explicit indices 1$ and 2$ are swapped, the two
        // values swap places in the text while the caller still passes them in the same order.
        TEXT.put(R.string.kaa_quota_used_of, "Использовано %1$s из %2$s ГБ");
        // Compact form of the same pair: "1.5" and "10" give "1.5 / 10 ГБ".
        TEXT.put(R.string.kaa_quota_used_total, "%1$s / %2$s ГБ");
        // "3" gives "Осталось 3 дн.". The abbreviated unit reads the same for any count, so no
        // plural form has to be chosen from the number.
        TEXT.put(R.string.kaa_remaining_days, "Осталось %1$s дн.");
        // The same approach for hours: "5" gives "Осталось 5 ч.".
        TEXT.put(R.string.kaa_remaining_hours, "Осталось %1$s ч.");
        // A fixed sentence with no placeholder, covering the case where less than one hour
        // remains.
        TEXT.put(R.string.kaa_remaining_less_hour, "Осталось меньше часа");
        TEXT.put(R.string.kaa_trial_activate, "Активировать пробный доступ");
        TEXT.put(R.string.kaa_trial_activated, "Пробный доступ активирован");
        TEXT.put(R.string.kaa_tv_home_heading, "На связи с KAA");
        TEXT.put(R.string.kaa_tv_this_device, "На этом телевизоре");
        TEXT.put(R.string.kaa_vpn_channel, "VPN-подключение");
        TEXT.put(R.string.kaa_vpn_connected, "Туннель запущен");
        TEXT.put(R.string.kaa_vpn_connecting, "Подключение…");
        TEXT.put(R.string.kaa_vpn_disconnected, "Отключён");
        TEXT.put(R.string.kaa_vpn_disconnecting, "Отключение…");
        TEXT.put(R.string.kaa_vpn_revoked, "Разрешение на VPN отозвано. Подключитесь снова.");
        TEXT.put(R.string.kaa_vpn_start_denied, "Android не разрешил запустить VPN. Откройте KAA и подключитесь снова.");
        TEXT.put(R.string.kaa_vpn_start_failed, "Не удалось подключиться. Обновите подписку или выберите другую локацию.");
        TEXT.put(R.string.kaa_vpn_system_stopped, "VPN отключён системой. Подключитесь снова.");
        // The placeholder takes an already formatted amount, unit included: "2 ГБ" gives "Осталось
        // 2 ГБ".
        TEXT.put(R.string.kaa_remaining_amount, "Осталось %1$s");
        // A unit-free pair: "2" and "5" give "2 из 5".
        TEXT.put(R.string.kaa_count_used_of, "%1$s из %2$s");
        TEXT.put(R.string.kaa_about_title, "О KAA");
        TEXT.put(R.string.kaa_about_hint, "Версия, лицензии и исходный код.");
        // "1.0" gives "Версия 1.0". The placeholder receives whatever version text the caller
        // passes.
        TEXT.put(R.string.kaa_about_version, "Версия %1$s");
        TEXT.put(R.string.kaa_about_licenses, "Лицензии");
        TEXT.put(R.string.kaa_about_source, "Исходный код");
        TEXT.put(R.string.kaa_about_source_hint, "Полный исходный комплект KAA Android и Android TV.");
        TEXT.put(R.string.kaa_about_credits, "Авторы и компоненты");
        TEXT.put(R.string.kaa_about_dependencies, "Лицензии зависимостей");
        // The value stays in Latin letters, the same in Russian as the abbreviation itself.
        TEXT.put(R.string.kaa_location_lte, "LTE");
        TEXT.put(R.string.kaa_ping_title, "Пинг");
        // With "42" it reads "42 мс".
        TEXT.put(R.string.kaa_ping_value, "%1$s мс");
        // kaa_ping_no_response and kaa_ping_unavailable are separate texts for two different ping
        // outcomes, so a caller picks one by the outcome rather than by formatting a value.
        TEXT.put(R.string.kaa_ping_no_response, "Нет ответа");
        TEXT.put(R.string.kaa_ping_unavailable, "Нет сети");
        TEXT.put(R.string.kaa_ping_refresh, "Проверить пинг");
        TEXT.put(R.string.kaa_ping_refreshing, "Проверяем…");
        TEXT.put(R.string.kaa_ping_hint, "Пинг — время подключения к серверу локации через ваш интернет, без VPN.");
    }

    /**
     * Package-private static lookup that returns the raw stored text for resId. Placeholders stay
     * unfilled and fragments are not joined with anything. Calling it first triggers class
     * initialization, so the static block has already filled the map before the get runs.
     */
    static String text(final int resId) {
        // resId is autoboxed to Integer for the lookup. HashMap.get returns null when no entry
        // exists for that key.
        final String text = TEXT.get(resId);
        // Every stored value is a non-null literal, so null here means only that the id has no
        // Russian entry.
        if (text == null) {
            // The exception text does not include resId, so working out which id failed relies on
            // the stack trace of the calling code.
            throw new IllegalArgumentException("Unknown string resource");
        }
        // Returns the same String instance on every call for a given id, since the map hands back
        // the stored reference.
        return text;
    }
}
