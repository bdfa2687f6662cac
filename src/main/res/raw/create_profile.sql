-- The profile database (MDVDBHelper "profile"): the user's favourite places and connections,
-- each row holding the XML that EFAXmlSerializer writes for it (the label is part of it).
CREATE TABLE favorite_odvs (_id INTEGER PRIMARY KEY AUTOINCREMENT, xml TEXT NOT NULL);
CREATE TABLE favorite_connections (_id INTEGER PRIMARY KEY AUTOINCREMENT, xml TEXT NOT NULL);
