package splg.data.fallzuteilung;

public enum Bereich {
	Akutsomatik,
	Rehabilitation,
	Psychiatrie
}
