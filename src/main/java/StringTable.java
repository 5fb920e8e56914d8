/**
 * Holds the program's fixed interface text in two arrays filled by the constructor, 95 menu and
 * label strings and 30 longer messages, many of them empty. Other code reads entries by fixed
 * position, so every entry must keep its index: MapData takes app.strings.menuLabels 25 to 31 as
 * street-name suffixes, each with a leading space, and appends menuLabels 45 to every extra name
 * it reads. Text is set only here, so the arrays hold their final content as soon as an instance
 * exists.
 */
public class StringTable {
    
    public String resourceKey = "str_ar";
    public boolean ready = false;
    public String[] menuLabels;
    // help and about texts
    public String[] messages;
    
    public StringTable()
    {
        menuLabels = new String[95];
        messages = new String[30];
        menuLabels[0] = "Поиск";
        menuLabels[1] = "Метро";
        menuLabels[2] = "";
        menuLabels[3] = "";
        menuLabels[4] = "Указатель";
        menuLabels[5] = "Помощь";
        menuLabels[6] = "Выход";
        menuLabels[7] = "Далее";
        menuLabels[8] = "Отмена";
        menuLabels[9] = "Назад";
        menuLabels[10] = "Настройки";
        menuLabels[11] = "Загрузить";
        menuLabels[12] = "На карту";
        menuLabels[13] = "К списку";        
        menuLabels[14] = "";
        menuLabels[15] = "";
        menuLabels[16] = "";
        menuLabels[17] = "";
        menuLabels[18] = "";
        menuLabels[19] = "";
        menuLabels[20] = "";
        menuLabels[21] = "";
        menuLabels[22] = "";
        menuLabels[23] = "";
        
        menuLabels[24] = "";

        menuLabels[25] = " ул.";
        menuLabels[26] = " пр-т";
        menuLabels[27] = " пер.";
        menuLabels[28] = " наб.";
        menuLabels[29] = " шоссе";
        menuLabels[30] = " лин.";
        menuLabels[31] = " пр-д";
        
        menuLabels[32] = "станции метро";
        menuLabels[33] = "реки и каналы";
        menuLabels[34] = "объекты";
        
        menuLabels[35] = "";
        menuLabels[36] = "";
        menuLabels[37] = "";
        
        menuLabels[38] = "Улица не найдена.";
        menuLabels[39] = "Введите название";
        menuLabels[40] = "улицы:";
        menuLabels[41] = "Найдено:";
        menuLabels[42] = "объекта:";
        menuLabels[43] = "ничего";
        menuLabels[44] = "Отображать: ";
        menuLabels[45] = " мост";
        menuLabels[46] = "";
        menuLabels[47] = "";
        menuLabels[48] = "";
        menuLabels[49] = "";
        menuLabels[50] = "Поиск улицы";
        menuLabels[51] = "";
        menuLabels[52] = "";
        menuLabels[53] = "";
        menuLabels[54] = "Выбор улицы";
        menuLabels[55] = "";
        menuLabels[56] = "";
        menuLabels[57] = "";
        menuLabels[58] = "";
        menuLabels[59] = "";
        menuLabels[60] = "";
        menuLabels[61] = "";
        menuLabels[62] = "";
        menuLabels[63] = "";
        menuLabels[64] = "";
        menuLabels[65] = "";
        menuLabels[66] = "";
        menuLabels[67] = "";
        menuLabels[68] = "";
        menuLabels[69] = "";
        menuLabels[70] = "";
        menuLabels[71] = "";
        menuLabels[72] = "";
        menuLabels[73] = "";
        menuLabels[74] = "";
        menuLabels[75] = "Показать";
        menuLabels[76] = "";
        menuLabels[77] = "";
        menuLabels[78] = "";
        menuLabels[79] = "";
        menuLabels[80] = "";
        menuLabels[81] = "";
        menuLabels[82] = "";
        menuLabels[83] = "";
        menuLabels[84] = "";

        menuLabels[85] = "песочные часы";
        menuLabels[86] = "высокая детализация";
        menuLabels[87] = "Раскладка:";
        menuLabels[88] = "стандартная";
        menuLabels[89] = "Alcatel";
        menuLabels[90] = "Siemens";
        menuLabels[91] = "Выбрать";
        menuLabels[92] = "";
        menuLabels[93] = "";
        menuLabels[94] = "О программе";

        messages[0] = "";
        messages[1] = "";
        messages[2] = "";
        messages[3] = "";
        messages[4] = "";
        messages[5] = "";
        messages[6] = "";
        messages[7] = "";
        messages[8] = "";
        messages[9] = "";
        messages[10] = "";
        messages[11] = "";
        messages[12] = "";
        messages[13] = "";
        messages[14] = "";
        messages[15] = "";
        messages[16] = "";
        messages[17] = "";
        messages[18] = "";
        messages[19] = "";
        messages[20] = "";
        messages[21] = "Далее";
        messages[22] = "Отмена";
        messages[23] = "Назад";
        messages[24] = "Для перемещения по карте используйте стрелки или клавиши 2,4,6,8. Увеличение масштаба - 1, затем 5 или \"i\". Уменьшение масштаба - 3. Отображение текущего масштаба - 7. Включение/выключение миникарты - 9. Пункт меню \"Указатель\" предназначен для просмотра названий улиц и станций метро при перемещении курсора. Переход в режим указателя также осуществляется с помощью клавиши 0. Для поиска улицы по названию выберите пункт меню \"Поиск\". Для ввода подряд двух букв, находящихся на одной клавише телефона, используйте клавишу \"Вправо\". Удаление буквы - \"c\" или *. Введите несколько букв, нажмите \"Далее\" и выберите нужную улицу из списка подходящих. Для вывода станции метро на карту нажмите \"Показать\" или \"i\".\n\n";
        messages[26] = "Сброс RMS";
        messages[27] = "Личные данные";
        messages[28] = "Мобильная Информационная Система \"jMap\" - Ростов-на-Дону. Версия \"Лайт\". Платформа 1.3.\n\nРазработчик: Northwind Software\nДистрибьютор: Acme Mobile\n\n";
        messages[29] = "_______\n\nСайт проекта www.citymap.example и wap.citymap.example\n\nПо всем вопросам обращаться по адресу:\ninfo@citymap.example\n\nCopyright (c) 2005 Northwind Software";
    }

}
